package com.alletro.zive.bluetooth

/**
 * Timestamp command for the device.
 */
class ZiveBluetoothTimestampEncoder(val timestamp:Long) {

    /**
     * Encodes the value as a 5-byte array: the command id followed by
     * the low four bytes of the timestamp, least significant first.
     */
    fun encode(): ByteArray {
        val encodedData = ByteArray(5)

        encodedData[0] = 0  // command id
        // Bits above 32 are dropped, so values of 2^32 and higher wrap on the device side.
        encodedData[1] = ((timestamp shr 0) and 0xFF).toByte()
        encodedData[2] = ((timestamp shr 8) and 0xFF).toByte()
        encodedData[3] = ((timestamp shr 16) and 0xFF).toByte()
        encodedData[4] = ((timestamp shr 24) and 0xFF).toByte()

        return encodedData
    }

}
