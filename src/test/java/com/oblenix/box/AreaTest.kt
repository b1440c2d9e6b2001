/*
 * Checks the area frames that ExpandFunManager builds and writes to a serial port, played here by
 * a named pipe from SerialNode. The first test pins the frame bytes for channel numbers. The
 * others set boxConfig, call openArea, closeArea and wirelessRadio, and read back with
 * node.written() what reached /dev/ttyS<port>.
 */
package com.oblenix.box

import com.oblenix.box.application.BoxApplication
import com.oblenix.box.data.BoxConfig
import com.oblenix.box.host.SerialNode
import com.oblenix.box.host.hex
import com.oblenix.box.service.ExpandFunManager
import org.junit.Assert.assertEquals
import org.junit.Test

class AreaTest : BoxTest() {

    @Test
    fun ankeAndPxFramesFollowChannelBlocks() = with(ExpandFunManager) {
        // Expected frames end in FF to open and FC to close. Channel 20 gives address 01 and value
        // 04, and 16 gives address 00 and value 10.
        assertEquals("AA030104FF", createAnkeAreaCmd(20).hex())
        assertEquals("AA030104FC", createAnkeAreaCmd(20, false).hex())
        assertEquals("AA030010FF", createAnkeAreaCmd(16).hex())
        assertEquals("AA030101FF", createAnkeAreaCmd(17).hex())
        assertEquals("AA030410FC", createAnkeAreaCmd(80, false).hex())
        // Channels 17 to 80 fold into blocks of 16, so 17 gives 1 and 80 gives 16. Channels 16 and
        // 81 come back unchanged.
        assertEquals(listOf(16, 1, 16, 81), listOf(16, 17, 80, 81).map { findChannel(it) })
        // Channels 81 and 83 are expected at address 00, the same as 16.
        assertEquals(listOf("00", "01", "04", "00", "00"), listOf(16, 17, 80, 81, 83).map { findChannelAdress(it) })
        // Px frames are expected to end in 0D. Channels 1 and 23 set the first byte, and 11 sets
        // the second.
        assertEquals("01000D", createPxAreaCmd(1).hex())
        assertEquals("40000D", createPxAreaCmd(23).hex())
        assertEquals("00040D", createPxAreaCmd(11).hex())
    }

    @Test
    fun areaOpensAndClosesOnlyForEnabledAnkeChannels() = SerialNode(63).use { node ->
        BoxApplication.boxConfig = BoxConfig(areaEnable = true, areaSerialPort = 63)
        // Opening channel 0, a wirelessRadio call with the default areaType, and opening while
        // areaEnable is false are all expected to write nothing.
        ExpandFunManager.openArea(0)
        ExpandFunManager.wirelessRadio("ab", 3)
        BoxApplication.boxConfig = BoxConfig(areaEnable = false, areaSerialPort = 63)
        ExpandFunManager.openArea(20)
        assertEquals("", node.written())

        BoxApplication.boxConfig = BoxConfig(areaEnable = true, areaSerialPort = 63)
        ExpandFunManager.openArea(20)
        // written() drains what is pending in the pipe, so each check sees only the frame written
        // since the previous read.
        assertEquals("AA030104FF", node.written())
        ExpandFunManager.closeArea(20)
        assertEquals("AA030104FC", node.written())
    }

    @Test
    fun wirelessFrameCarriesLengthAndBcc() = SerialNode(64).use { node ->
        BoxApplication.boxConfig = BoxConfig(areaEnable = true, areaType = 2, areaSerialPort = 64)
        ExpandFunManager.openArea(20)
        // With areaType 2, openArea(20) is expected to write no frame.
        assertEquals("", node.written())
        ExpandFunManager.wirelessRadio("ab", 3)
        // The length byte 06 counts the six bytes 01 01 00 61 62 21. The last byte is their XOR
        // together with the length: 06^01^01^00^61^62^21 = 24.
        assertEquals("AA55AA03" + "06" + "010100" + "616221" + "24", node.written())
    }
}
