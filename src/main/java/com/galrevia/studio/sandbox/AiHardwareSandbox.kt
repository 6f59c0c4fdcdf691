/*
 * Simulates hardware for script hosts by serving I2C and Modbus reads and writes from in-memory
 * register maps instead of real devices. The init block seeds one I2C device and two Modbus
 * registers, and probe advertises a fixed set of virtual adapters. Every read or write first
 * passes the inherited capability check, then the capability scope check, and records scope
 * refusals in diagnosticLines before returning a failure value. Successful writes update the same
 * maps that later reads consult, so state lasts for the life of the instance.
 */
package com.galrevia.studio.sandbox

import com.galrevia.core.Capabilities
import com.galrevia.core.CapabilityScope
import com.galrevia.core.StandardHostSPI
import com.galrevia.core.TransportAdapterInfo
import com.galrevia.core.TransportType

/**
 * Extension implementation of HostSPI providing emulated device registers.
 * Supports virtual I2C and Modbus register simulation.
 */
class AiHardwareSandbox(
    capabilities: Int = 2828,
    scope: CapabilityScope = CapabilityScope.UNRESTRICTED
) : StandardHostSPI(capabilities, scope) {

    // Virtual I2C Bus registry: Map<DeviceAddress(Int), Map<Register(Int), ByteArray>>
    val virtualI2cRegisters = mutableMapOf<Int, MutableMap<Int, ByteArray>>()

    // Virtual Modbus register space: Map<Register(Int), Value(Int)>
    val virtualModbusRegisters = mutableMapOf<Int, Int>()

    init {
        // Pre-seed mock state
        // Example 1: BME280 Humidity/Temp sensor at standard address 0x76
        virtualI2cRegisters.getOrPut(0x76) { mutableMapOf() }[0xD0] = byteArrayOf(0x60) // Chip ID
        // The device map is created on the line above, so the safe call always finds it here.
        virtualI2cRegisters[0x76]?.put(0xF7, byteArrayOf(0x50, 0x00, 0x00, -0x80, 0x00, 0x00, -0x80, 0x00)) // Sample raw bytes

        // Example 2: Mock Industrial Modbus registers
        virtualModbusRegisters[100] = 245
        virtualModbusRegisters[101] = 1
    }

    /**
     * The list is fixed and does not reflect what the register maps contain.
     */
    override fun probe(): List<TransportAdapterInfo> {
        return listOf(
            TransportAdapterInfo("sim_i2c_0", TransportType.I2C, true, "Virtual I2C Bus (BME280 @ 0x76)"),
            TransportAdapterInfo("sim_modbus_tcp", TransportType.NETWORK_TCP, true, "Virtual Modbus PLC Gateway @ 127.0.0.1:502"),
            TransportAdapterInfo("sim_ble_hci", TransportType.BLE, true, "Virtual BLE GATT Host")
        )
    }

    override fun i2cRead(address: Int, register: Int, length: Int): ByteArray? {
        if (!checkCapability(Capabilities.I2C_READ, "I2C_READ")) return null
        
        // Enforce strict CapabilityScope addresses
        if (!capabilityScope.isI2cAddressAllowed(address)) {
            diagnosticLines.add("SecurityException: SCOPE_VIOLATION: Address 0x${Integer.toHexString(address).uppercase()} not in I2C scope")
            return null
        }

        // Absent data never fails a read: an unknown address or register yields length zero bytes,
        // e.g. length 3 gives [0, 0, 0]. Stored bytes come back as a copy of exactly length bytes,
        // cut short or padded with zeros.
        val devMap = virtualI2cRegisters[address] ?: return ByteArray(length) { 0x00 }
        val bytes = devMap[register] ?: return ByteArray(length) { 0x00 }
        return bytes.copyOf(length)
    }

    override fun i2cWrite(address: Int, register: Int, data: ByteArray): Boolean {
        if (!checkCapability(Capabilities.I2C_WRITE, "I2C_WRITE")) return false
        
        if (!capabilityScope.isI2cAddressAllowed(address)) {
            diagnosticLines.add("SecurityException: SCOPE_VIOLATION: Address 0x${Integer.toHexString(address).uppercase()} not in I2C scope")
            return false
        }

        // Writing to a new address creates its register map, so a later read of that register
        // returns the written bytes.
        val devMap = virtualI2cRegisters.getOrPut(address) { mutableMapOf() }
        devMap[register] = data
        return true
    }

    override fun plcModbusRead(host: String, reg: Int): Int {
        if (!checkCapability(Capabilities.PLC_READ, "PLC_READ")) return -1
        
        if (!capabilityScope.isModbusRegisterAllowed(reg)) {
            diagnosticLines.add("SecurityException: SCOPE_VIOLATION: Modbus register $reg not in scope")
            return -1
        }

        // host is not used, so every host shares one register space; unset registers read as 0,
        // while refusals return -1.
        return virtualModbusRegisters[reg] ?: 0
    }

    override fun plcModbusWrite(host: String, reg: Int, value: Int): Boolean {
        if (!checkCapability(Capabilities.PLC_WRITE, "PLC_WRITE")) return false
        
        if (!capabilityScope.isModbusRegisterAllowed(reg)) {
            diagnosticLines.add("SecurityException: SCOPE_VIOLATION: Modbus register $reg not in scope")
            return false
        }

        // Stores into the shared map that plcModbusRead consults, replacing any earlier value for
        // the register.
        virtualModbusRegisters[reg] = value
        return true
    }
}
