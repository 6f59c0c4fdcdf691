/*
 * Defines the host services a script can call, each with a default body. Every default first tests
 * one capability bit in capabilities. I2C, serial and Modbus calls then also ask capabilityScope
 * whether the address, port or register is allowed. Every refusal appends one line to
 * diagnosticLines and returns a failure value: null, false, -1 or -1.0f. print appends to
 * stdoutLines instead. An implementer sets capabilities and capabilityScope before any call and
 * may override any method; the defaults return fixed results without doing real I/O.
 */
package com.galrevia.core

// ═══════════════════════════════════════════════════════════════════════════════
// HOST SPI — services the host platform provides, with capability-checked defaults
// ═══════════════════════════════════════════════════════════════════════════════
interface HostSPI {
    /**
     * Bit mask of granted rights, where each method tests one bit, e.g. 1 NET_READ, 4 PLC_READ,
     * 256 I2C_READ and 2048 SERIAL_RAW.
     */
    var capabilities: Int
    /**
     * Consulted only after the capability bit passes, to limit I2C addresses, serial ports and
     * Modbus registers.
     */
    var capabilityScope: CapabilityScope
    val stdoutLines: MutableList<String>
    /**
     * Collects PERMISSION_DENIED, SCOPE_VIOLATION and EMERGENCY_STOP_TRIGGERED messages in call
     * order.
     */
    val diagnosticLines: MutableList<String>

    /**
     * Passes when capBit overlaps capabilities. With capabilities = 5 (bits 1 and 4), capBit 8
     * gives 5 and 8 = 0, so PLC_WRITE is denied and logged.
     */
    fun checkCapability(capBit: Int, capName: String): Boolean {
        if ((capabilities and capBit) == 0) {
            diagnosticLines.add("SecurityException: PERMISSION_DENIED [$capName]")
            return false
        }
        return true
    }

    fun print(msg: String) { stdoutLines.add(msg) }

    // ── Transport Discovery ──
    fun probe(): List<TransportAdapterInfo> = emptyList()

    // ── Hardware I/O ──
    fun i2cRead(address: Int, register: Int, length: Int): ByteArray? {
        if (!checkCapability(Capabilities.I2C_READ, "I2C_READ")) return null
        // Scope is checked only after the bit passes, so a call lacking I2C_READ logs one
        // PERMISSION_DENIED line and never a scope violation.
        if (!capabilityScope.isI2cAddressAllowed(address)) {
            // The address is printed as uppercase hex, e.g. 75 becomes 0x4B.
            diagnosticLines.add("SecurityException: SCOPE_VIOLATION: Address 0x${Integer.toHexString(address).uppercase()} not in I2C scope")
            return null
        }
        // Yields length zero bytes; a negative length makes ByteArray throw rather than return
        // null.
        return ByteArray(length) { 0x00 }
    }
    fun i2cWrite(address: Int, register: Int, data: ByteArray): Boolean {
        if (!checkCapability(Capabilities.I2C_WRITE, "I2C_WRITE")) return false
        if (!capabilityScope.isI2cAddressAllowed(address)) {
            diagnosticLines.add("SecurityException: SCOPE_VIOLATION: Address 0x${Integer.toHexString(address).uppercase()} not in I2C scope")
            return false
        }
        return true
    }
    fun serialWrite(port: String, data: ByteArray): Boolean {
        // Serial reads and writes share the single SERIAL_RAW bit, so one grant allows both
        // directions.
        if (!checkCapability(Capabilities.SERIAL_RAW, "SERIAL_RAW")) return false
        if (!capabilityScope.isSerialPortAllowed(port)) {
            diagnosticLines.add("SecurityException: SCOPE_VIOLATION: Serial port $port not in scope")
            return false
        }
        return true
    }
    fun serialRead(port: String, maxBytes: Int): ByteArray? {
        if (!checkCapability(Capabilities.SERIAL_RAW, "SERIAL_RAW")) return null
        if (!capabilityScope.isSerialPortAllowed(port)) {
            diagnosticLines.add("SecurityException: SCOPE_VIOLATION: Serial port $port not in scope")
            return null
        }
        // An allowed read returns an empty array, which differs from the null of a refusal.
        return ByteArray(0)
    }
    /**
     * Needs no capability and always reports success.
     */
    fun watchdogFeed(): Boolean { return true }
    fun emergencyStop() { diagnosticLines.add("EMERGENCY_STOP_TRIGGERED") }

    // ── Network I/O ──
    fun netHttpGet(url: String): String? {
        // HTTP GET, ping and aiAsk all require the same NET_READ bit.
        if (!checkCapability(Capabilities.NET_READ, "NET_READ")) return null
        return "HTTP_OK: $url"
    }
    fun netPing(host: String): Float {
        // Denial is reported as -1.0f, which no round-trip time can equal; success returns a fixed
        // 12.5.
        if (!checkCapability(Capabilities.NET_READ, "NET_READ")) return -1.0f
        return 12.5f
    }
    fun netScanPort(host: String, port: Int): Boolean {
        // netScanPort and netWol return only whether NET_SCAN is granted.
        return checkCapability(Capabilities.NET_SCAN, "NET_SCAN")
    }
    fun netWol(mac: String): Boolean {
        return checkCapability(Capabilities.NET_SCAN, "NET_SCAN")
    }

    // ── Modbus PLC I/O ──
    fun plcModbusRead(host: String, reg: Int): Int {
        // Reads and writes use separate bits, 4 and 8, but the same register scope.
        if (!checkCapability(Capabilities.PLC_READ, "PLC_READ")) return -1
        if (!capabilityScope.isModbusRegisterAllowed(reg)) {
            diagnosticLines.add("SecurityException: SCOPE_VIOLATION: Modbus register $reg not in scope")
            return -1
        }
        // An allowed read returns the fixed value 1234, while -1 marks a refusal.
        return 1234
    }
    fun plcModbusWrite(host: String, reg: Int, value: Int): Boolean {
        if (!checkCapability(Capabilities.PLC_WRITE, "PLC_WRITE")) return false
        if (!capabilityScope.isModbusRegisterAllowed(reg)) {
            diagnosticLines.add("SecurityException: SCOPE_VIOLATION: Modbus register $reg not in scope")
            return false
        }
        return true
    }

    // ── Phone Hardware ──
    fun phoneAlarm(volume: Int): Boolean = checkCapability(Capabilities.HARDWARE, "HARDWARE")
    fun phoneVibrate(ms: Long): Boolean = checkCapability(Capabilities.HARDWARE, "HARDWARE")
    fun phoneTorch(state: Boolean): Boolean = checkCapability(Capabilities.HARDWARE, "HARDWARE")
    fun phoneBeep(ms: Int): Boolean = checkCapability(Capabilities.HARDWARE, "HARDWARE")

    // ── UI Controls ──
    fun uiToast(msg: String): Boolean = checkCapability(Capabilities.UI_CORE, "UI_CORE")
    fun uiLog(msg: String): Boolean = checkCapability(Capabilities.UI_CORE, "UI_CORE")

    // ── Bluetooth ──
    fun btConnect(target: String): Boolean = checkCapability(Capabilities.BT_ACCESS, "BT_ACCESS")
    fun btSend(text: String): Boolean = checkCapability(Capabilities.BT_ACCESS, "BT_ACCESS")
    /**
     * Unlike btConnect and btSend, this returns text, or null on denial.
     */
    fun btReadLine(): String? {
        if (!checkCapability(Capabilities.BT_ACCESS, "BT_ACCESS")) return null
        return "BT_OK"
    }

    // ── AI ──
    fun aiAsk(prompt: String): String? {
        if (!checkCapability(Capabilities.NET_READ, "NET_READ")) return null
        return "AI_OK: $prompt"
    }
}
