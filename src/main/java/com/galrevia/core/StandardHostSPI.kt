/*
 * A HostSPI that uses the interface defaults for every operation, with capabilities starting at 1
 * and an unrestricted scope.
 */
package com.galrevia.core

/**
 * HostSPI implementation that relies on the interface's default behaviour for every operation.
 */
open class StandardHostSPI(
    override var capabilities: Int = Capabilities.NET_READ,
    override var capabilityScope: CapabilityScope = CapabilityScope.UNRESTRICTED
) : HostSPI {
    
    /**
     * Each instance has its own buffers, so separate hosts do not share output.
     */
    override val stdoutLines: MutableList<String> = mutableListOf()
    override val diagnosticLines: MutableList<String> = mutableListOf()
}
