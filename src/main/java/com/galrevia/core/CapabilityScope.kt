/*
 * Holds per-resource allow lists that narrow a granted capability, each checked by its own method.
 * Every check passes when its collection is empty; otherwise it needs a match. I2C addresses, USB
 * VID/PID pairs and serial port names match by exact equality, and a pair matches only when both
 * vid and pid are equal. BLE service UUIDs match by case-insensitive string comparison, and Modbus
 * registers match by membership in any listed IntRange. For example, with ranges 0..9 and
 * 100..199, register 150 passes and register 50 fails.
 */
package com.galrevia.core

/**
 * CapabilityScope — гранулярный скоуп разрешений для каждого capability-бита.
 *
 * Позволяет ограничить capability конкретными ресурсами:
 * - I2C: только определённые адреса устройств
 * - USB: только определённые VID/PID пары
 * - BLE: только определённые Service UUID
 *
 * Пример:
 *   val scope = CapabilityScope(
 *       allowedI2cAddresses = setOf(0x40, 0x41, 0x48),
 *       allowedUsbVidPid = setOf(Pair(0x0403, 0x6001))
 *   )
 */
data class CapabilityScope(
    /**
     * Разрешённые I2C адреса. Пустой набор = все адреса разрешены.
     * Формат: 7-bit адреса (0x00–0x7F)
     */
    val allowedI2cAddresses: Set<Int> = emptySet(),

    /**
     * Разрешённые USB пары VID/PID. Пустой набор = все USB разрешены.
     * Формат: Pair(vendorId, productId)
     */
    val allowedUsbVidPid: Set<Pair<Int, Int>> = emptySet(),

    /**
     * Разрешённые BLE Service UUID. Пустой набор = все BLE разрешены.
     * Формат: UUID строки (например "0000180f-0000-1000-8000-00805f9b34fb")
     */
    val allowedBleServiceUuids: Set<String> = emptySet(),

    /**
     * Разрешённые Modbus адреса регистров. Пустой набор = все регистры.
     */
    val allowedModbusRegisterRanges: List<IntRange> = emptyList(),

    /**
     * Разрешённые Serial порты. Пустой набор = все порты.
     */
    val allowedSerialPorts: Set<String> = emptySet(),

    /**
     * Разрешённые сетевые хосты для NET capabilities.
     */
    val allowedNetworkHosts: Set<String> = emptySet()
) {
    /**
     * Проверяет, разрешён ли данный I2C адрес.
     */
    fun isI2cAddressAllowed(address: Int): Boolean =
        allowedI2cAddresses.isEmpty() || allowedI2cAddresses.contains(address)

    /**
     * Проверяет, разрешена ли данная USB пара VID/PID.
     */
    fun isUsbVidPidAllowed(vid: Int, pid: Int): Boolean =
        allowedUsbVidPid.isEmpty() || allowedUsbVidPid.contains(Pair(vid, pid))

    /**
     * Проверяет, разрешён ли данный BLE Service UUID.
     */
    fun isBleServiceAllowed(uuid: String): Boolean =
        allowedBleServiceUuids.isEmpty() || allowedBleServiceUuids.any { it.equals(uuid, ignoreCase = true) }

    /**
     * Проверяет, разрешён ли данный Modbus адрес регистра.
     */
    fun isModbusRegisterAllowed(register: Int): Boolean =
        allowedModbusRegisterRanges.isEmpty() || allowedModbusRegisterRanges.any { register in it }

    /**
     * Проверяет, разрешён ли данный Serial порт.
     */
    fun isSerialPortAllowed(port: String): Boolean =
        allowedSerialPorts.isEmpty() || allowedSerialPorts.contains(port)

    /**
     * UNRESTRICTED takes every default empty collection, so each check on it returns true; it is
     * one shared instance, created when the companion is first initialised.
     */
    companion object {
        /**
         * Скоуп без ограничений — всё разрешено.
         */
        val UNRESTRICTED = CapabilityScope()
    }
}
