package com.alletro.zive.bluetooth

/**
 * Serial number command for the device.
 */
class ZiveBluetoothSerialNumberEncoder(val serialNumber:Int) {

    /**
     * Encodes the value as a 5-byte array: the command id followed by
     * the four bytes of the serial number, least significant first.
     */
    fun encode(): ByteArray {
        val encodedData = ByteArray(5)

        encodedData[0] = 1  // command id
        // Little-endian: 0x12345678 gives 01 78 56 34 12; a negative value sends its
        // two's-complement bytes.
        encodedData[1] = ((serialNumber shr 0) and 0xFF).toByte()
        encodedData[2] = ((serialNumber shr 8) and 0xFF).toByte()
        encodedData[3] = ((serialNumber shr 16) and 0xFF).toByte()
        encodedData[4] = ((serialNumber shr 24) and 0xFF).toByte()

        return encodedData
    }

}
