/*
 * Holds one scanned token: its kind, an untyped payload, and its line and column.
 */
package com.galrevia.core

data class Token(
    val type: TokenType,
    val value: Any?,
    val line: Int,
    val col: Int
)
