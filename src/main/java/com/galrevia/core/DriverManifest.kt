/*
 * Holds a driver's metadata: name, version, minimum core and host versions (both default to
 * 1.1.0), target chip, transport, capabilities with their scope, entrypoint, checksum and an
 * optional signature and key.
 */
package com.galrevia.core

data class DriverManifest(
    val name: String,
    val version: String,
    val minCoreVersion: String = "1.1.0",
    val minHostApi: String = "1.1.0",
    val title: String,
    val vendor: String,
    val targetChip: String,
    val transportType: TransportType,
    val requiredCapabilities: List<String>,
    val capabilityScope: CapabilityScope,
    val entrypoint: String,
    val checksumSha256: String,
    val signatureHex: String? = null,
    val signerPublicKey: String? = null
)
