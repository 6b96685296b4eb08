package com.alletro.zive.bluetooth

import android.util.Log

/**
 * Holds one raw live-ECG packet and the mode that selects its sample layout.
 */
class ZiveBluetoothLiveECGPacketDecoder(val packet:ByteArray, val ecgMode:UInt) {



    /**
     * Decodes the packet into per-channel sample arrays, according to ecgMode.
     * Each sample is a big-endian 24-bit value.
     * The currently supported modes are:
     *      0, 1: one channel of 5 samples
     *      3:    three channels of 2 samples each
     * For an unsupported mode an error is logged and an empty list is returned.
     * The same applies to a packet that is too short for the given mode.
     */
    fun decode(): ArrayList<UIntArray> {
        var decodedData = arrayListOf<UIntArray>()

        when(ecgMode.toInt()) {
            0,1 -> {
                // Samples sit at offsets 1-3, 5-7, 9-11, 13-15 and 17-19, so 20 bytes are needed.
                if (!_hasLength(20))
                    return decodedData

                decodedData.add( uintArrayOf(0u,0u,0u,0u,0u) )

                // each sample takes 4 bytes, the first of which is skipped
                for (i in 0..4) {
                    // Going through toUByte first keeps a byte such as 0xFF at 255; a direct
                    // toUInt would sign-extend it to 0xFFFFFFFF.
                    val byte0 = packet[i * 4 + 1].toUByte().toUInt()
                    val byte1 = packet[i * 4 + 2].toUByte().toUInt()
                    val byte2 = packet[i * 4 + 3].toUByte().toUInt()

                    // Bytes 0x01 0x02 0x03 give 0x010203 = 66051; the value keeps 24 bits.
                    decodedData[0][i] = (byte0 shl 16) or (byte1 shl 8) or byte2
                }
            }

            3 -> {
                // Two groups of one skipped byte plus 3 channels x 3 bytes is 20 bytes, ending at
                // index 19.
                if (!_hasLength(20))
                    return decodedData

                decodedData.add( uintArrayOf(0u,0u) )
                decodedData.add( uintArrayOf(0u,0u) )
                decodedData.add( uintArrayOf(0u,0u) )

                // Walks the packet sequentially: 1, 4, 7 for group 0 and 11, 14, 17 for group 1.
                var packetIndex = 0

                for (i in 0..1) {
                    // skip the leading byte of each sample group
                    packetIndex++
                    for (j in 0..2) {
                        val byte0 = packet[packetIndex + 0].toUByte().toUInt()
                        val byte1 = packet[packetIndex + 1].toUByte().toUInt()
                        val byte2 = packet[packetIndex + 2].toUByte().toUInt()

                        // Sample i of channel j, so each channel array ends up in arrival order.
                        decodedData[j][i] = (byte0 shl 16) or (byte1 shl 8) or byte2
                        packetIndex += 3
                    }
                }
            }

            else -> Log.e("Zive",  "ZiveBluetoothECGPacketDecoder decode error, unsupported ecgMode (${ecgMode}) used!")
        }

        // Empty when the mode is unsupported or the packet is short, so callers must check size
        // before indexing.
        return decodedData
    }

    private fun _hasLength(required: Int): Boolean {
        if (packet.size >= required)
            return true
        Log.e("Zive", "ZiveBluetoothECGPacketDecoder decode error, packet too short (${packet.size} bytes, ${required} required) for ecgMode (${ecgMode})!")
        return false
    }

}
