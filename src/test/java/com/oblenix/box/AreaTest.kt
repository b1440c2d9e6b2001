package com.oblenix.box

import com.oblenix.box.application.BoxApplication
import com.oblenix.box.data.BoxConfig
import com.oblenix.box.host.SerialNode
import com.oblenix.box.service.ExpandFunManager
import org.junit.Assert.assertEquals
import org.junit.Test

class AreaTest : BoxTest() {

    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02X".format(it) }

    @Test
    fun ankeAndPxFramesFollowChannelBlocks() = with(ExpandFunManager) {
        assertEquals("AA030104FF", hex(createAnkeAreaCmd(20)))
        assertEquals("AA030104FC", hex(createAnkeAreaCmd(20, false)))
        assertEquals("AA030010FF", hex(createAnkeAreaCmd(16)))
        assertEquals("AA030101FF", hex(createAnkeAreaCmd(17)))
        assertEquals("AA030410FC", hex(createAnkeAreaCmd(80, false)))
        assertEquals(listOf(16, 1, 16, 81), listOf(16, 17, 80, 81).map { findChannel(it) })
        assertEquals(listOf("00", "01", "04", "04", "00"), listOf(16, 17, 80, 81, 83).map { findChannelAdress(it) })
        assertEquals("01000D", hex(createPxAreaCmd(1)))
        assertEquals("40000D", hex(createPxAreaCmd(23)))
        assertEquals("00040D", hex(createPxAreaCmd(11)))
    }

    @Test
    fun areaOpensAndClosesOnlyForEnabledAnkeChannels() = SerialNode(63).use { node ->
        BoxApplication.boxConfig = BoxConfig(areaEnable = true, areaSerialPort = 63)
        ExpandFunManager.openArea(0)
        ExpandFunManager.wirelessRadio("ab", 3)
        BoxApplication.boxConfig = BoxConfig(areaEnable = false, areaSerialPort = 63)
        ExpandFunManager.openArea(20)
        assertEquals("", node.written())

        BoxApplication.boxConfig = BoxConfig(areaEnable = true, areaSerialPort = 63)
        ExpandFunManager.openArea(20)
        assertEquals("AA030104FF", node.written())
        ExpandFunManager.closeArea(20)
        assertEquals("AA030104FC", node.written())
    }

    @Test
    fun wirelessFrameCarriesLengthAndBcc() = SerialNode(64).use { node ->
        BoxApplication.boxConfig = BoxConfig(areaEnable = true, areaType = 2, areaSerialPort = 64)
        ExpandFunManager.openArea(20)
        assertEquals("", node.written())
        ExpandFunManager.wirelessRadio("ab", 3)
        assertEquals("AA55AA03" + "06" + "010100" + "616221" + "24", node.written())
    }
}
