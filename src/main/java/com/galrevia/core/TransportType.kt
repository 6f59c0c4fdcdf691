/*
 * Names the transport kinds an adapter can report, from board buses to TCP networking.
 */
package com.galrevia.core

enum class TransportType {
    I2C,
    SPI,
    SERIAL_USB,
    BLE,
    NETWORK_TCP,
    CAN
}
