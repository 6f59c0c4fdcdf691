/*
 * Describes one adapter by id, transport kind and availability; details default to empty text.
 */
package com.galrevia.core

data class TransportAdapterInfo(
    val id: String,
    val type: TransportType,
    val available: Boolean,
    val details: String = ""
)
