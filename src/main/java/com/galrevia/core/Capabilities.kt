/*
 * Defines capability flags as distinct single-bit Int constants, so a permission set is one Int
 * built with or and tested with and.
 */
package com.galrevia.core

object Capabilities {
    /**
     * For example NET_READ or PLC_WRITE is 1 + 8 = 9, and 9 and PLC_READ is 0, so PLC_READ is
     * absent.
     */
    const val NET_READ       : Int = 1 shl 0
    const val NET_SCAN       : Int = 1 shl 1
    const val PLC_READ       : Int = 1 shl 2
    const val PLC_WRITE      : Int = 1 shl 3

    const val BT_ACCESS      : Int = 1 shl 4
    const val HARDWARE       : Int = 1 shl 5
    const val UI_CORE        : Int = 1 shl 6
    const val BACKGROUND     : Int = 1 shl 7

    const val I2C_READ       : Int = 1 shl 8
    const val I2C_WRITE      : Int = 1 shl 9
    const val SPI_TRANSFER   : Int = 1 shl 10
    const val SERIAL_RAW     : Int = 1 shl 11
    const val CAN_BUS        : Int = 1 shl 12

    // Robot Safety Capabilities
    const val ROBOT_MOTION   : Int = 1 shl 13   // функции движения робота
    const val ROBOT_OVERRIDE : Int = 1 shl 14   // override аварийных ограничений
    const val DRIVER_INSTALL : Int = 1 shl 15   // установка драйверов роботов
}
