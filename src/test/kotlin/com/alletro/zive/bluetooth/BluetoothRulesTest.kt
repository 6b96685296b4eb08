/*
 * Pins the byte formats of the Bluetooth decoders and encoders with hand-built packets. Heart-rate
 * packets give a rate and a contact value. Live ECG packets give a list of 24-bit sample channels
 * whose count depends on the mode. Commands are a one-byte id followed by four bytes of the value,
 * lowest byte first.
 */
package com.alletro.zive.bluetooth

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BluetoothRulesTest {
    /**
     * Takes ints so values above 127, such as 0xFF, can be written plainly; toByte keeps their low
     * 8 bits.
     */
    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

    @Test
    fun heartRatePacketsCarryAn8Or16BitRateAndTheContactBits() {
        assertEquals(72 to 3, HeartRatePacketDecoder(bytes(0x06, 72)).decode())
        assertEquals(200 to 2, HeartRatePacketDecoder(bytes(0x04, 200)).decode())
        // Bit 0 of the first byte selects a 16-bit rate, lowest byte first: 0x2C, 0x01 gives
        // 0x012C = 300; bits 1–2 give the second value, so 0x06 gives 3 and 0x04 gives 2.
        assertEquals(300 to 3, HeartRatePacketDecoder(bytes(0x07, 0x2C, 0x01)).decode())
        assertEquals(60 to 0, HeartRatePacketDecoder(bytes(0x00, 60)).decode())
    }

    @Test
    fun liveEcgPacketsHoldFiveSamplesOfOneChannelOrTwoOfThreeByMode() {
        val packet = ByteArray(20) { it.toByte() }
        // Modes 0 and 1 read five samples from each 4-byte group, skipping its first byte: bytes
        // 1–3 give 0x010203, bytes 17–19 give 0x111213.
        val one = uintArrayOf(0x010203u, 0x050607u, 0x090A0Bu, 0x0D0E0Fu, 0x111213u).toList()
        assertEquals(listOf(one), ZiveBluetoothLiveECGPacketDecoder(packet, 0u).decode().map { it.toList() })
        assertEquals(listOf(one), ZiveBluetoothLiveECGPacketDecoder(packet, 1u).decode().map { it.toList() })
        // Mode 3 skips bytes 0 and 10 and reads two groups of three samples, one per channel:
        // bytes 1–3, 4–6 and 7–9, then 11–13, 14–16 and 17–19.
        assertEquals(listOf(listOf(0x010203u, 0x0B0C0Du), listOf(0x040506u, 0x0E0F10u), listOf(0x070809u, 0x111213u)),
            ZiveBluetoothLiveECGPacketDecoder(packet, 3u).decode().map { it.toList() })
        // All-0xFF bytes give 0xFFFFFF, so samples are not sign-extended.
        assertEquals(listOf(0xFFFFFFu), ZiveBluetoothLiveECGPacketDecoder(ByteArray(20) { -1 }, 1u).decode()[0].toList().take(1))
        // A packet one byte short of 20, or an unhandled mode such as 2, yields no channels rather
        // than failing.
        assertEquals(0, ZiveBluetoothLiveECGPacketDecoder(packet.copyOf(19), 1u).decode().size)
        assertEquals(0, ZiveBluetoothLiveECGPacketDecoder(packet.copyOf(19), 3u).decode().size)
        assertEquals(0, ZiveBluetoothLiveECGPacketDecoder(packet, 2u).decode().size)
    }

    @Test
    fun commandsAreAnIdFollowedByFourLittleEndianBytes() {
        assertArrayEquals(bytes(0, 0x78, 0x56, 0x34, 0x12), ZiveBluetoothTimestampEncoder(0x12345678L).encode())
        // Only the low 32 bits are sent: 0x100000001 encodes as 1, 0, 0, 0.
        assertArrayEquals(bytes(0, 0x01, 0, 0, 0), ZiveBluetoothTimestampEncoder(0x100000001L).encode())
        assertArrayEquals(bytes(1, 0x78, 0x56, 0x34, 0x12), ZiveBluetoothSerialNumberEncoder(0x12345678).encode())
        // -1 is sent as four 0xFF bytes after the serial number id 1.
        assertArrayEquals(bytes(1, 0xFF, 0xFF, 0xFF, 0xFF), ZiveBluetoothSerialNumberEncoder(-1).encode())
    }
}
