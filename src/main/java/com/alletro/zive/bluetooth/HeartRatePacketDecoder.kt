package com.alletro.zive.bluetooth

//  HeartRatePacketDecoder decodes heart rate packets from heart rate monitors into a heart rate value together with
//  the sensor contact status
//
//
//    Heart Rate Measurement data packet structure below
//
//    Byte Field ID 0        | Flags
//                  | 0      | Heart Rate value format 8/16: 0/1
//                  | 1-2    | Sensor Contact Status
//    Byte Field ID 1 ... 8 bit heart rate value, or the low byte of a 16 bit heart rate value
//    Byte Field ID 2 ... high byte of a 16 bit heart rate value
//
class HeartRatePacketDecoder {
    /// variable that holds the packet being decoded
    val packet: ByteArray
    
    /// constructor for this class takes a packet that has not been decoded yet
    constructor(packet: ByteArray) {
        this.packet = packet;
    }
    
    /**
     * decodes the packet which is passed in the constructor of this class. A pair of (heart rate, sensor contact status)
     * is returned after the packet is decoded.
     */
    
    fun decode(): Pair<Int, Int> {
        var heartRateValue:Int = 0;
        
        // get flag header byte 0 then each of the bits that describe the packet type
        val headerByte:Int = this.packet[0].toUByte().toInt();
        val isHeartRateFormatBitSet = headerByte and 0x1; // heart rate is an 8 or 16 bit number?
        // `and` and `shr` share precedence and run left to right, so this is (headerByte and 0x6)
        // shr 1, always 0..3; a header of 0x06 gives 3, 0x04 gives 2.
        val sensorContactBitValue = headerByte and 0x6 shr 1; // what is the sensor contact bit value (bits 1 and 2)
        
        // After masking with 0x1 the flag is only 0 or 1, so every packet takes one of these
        // branches.
        when(isHeartRateFormatBitSet) {
            // heart rate is an 8 bit number; simply take the second byte since this is heart rate
            0 -> {
                // A raw byte of -56 reads as 200 here, not -56.
                heartRateValue = this.packet[1].toUByte().toInt();
            }
            
            // heart rate is a 16 bit number; the second byte is the low byte and the third byte the high byte
            1 -> {
                val heartRate_bits_0_to_7 = this.packet[1].toUByte().toInt();
                val heartRate_bits_8_to_15 = this.packet[2].toUByte().toInt();
                // Little-endian: bytes 0x2C, 0x01 give 0x012C = 300. A two-byte packet with this
                // flag throws on packet[2].
                heartRateValue = (heartRate_bits_8_to_15 shl 8) or heartRate_bits_0_to_7 // ok to use shl since unsigned type
            }
        }
        
        return Pair<Int,Int>(heartRateValue, sensorContactBitValue)
    }
}
