/*
 * Feeds card-reader frames through named-pipe serial nodes 65 to 67 into CardManager and collects
 * the decoded numbers on a queue. The first reader is driven call by call, the second by its init
 * loop, and the third by initFaceClass. The nodes are closed in finally so their /dev/ttyS files
 * are removed even when a check fails.
 */
package com.oblenix.box

import com.oblenix.box.host.SerialNode
import com.oblenix.serialport.CardManager
import java.io.IOException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class CardTest : BoxTest() {

    /**
     * A reader frame is byte 2, the number as ASCII, CR LF, and byte 3.
     */
    private fun frame(card: String) = byteArrayOf(2) + card.toByteArray() + byteArrayOf(0x0D, 0x0A, 3)

    @Test
    fun readerDecodesCardAndFaceFrames() {
        val nodes = (65..67).map { SerialNode(it) }
        try {
            val cards = LinkedBlockingQueue<String>()
            val reader = CardManager(65)
            // Only the first 7 of the 14 bytes are written, and the call is expected to report
            // nothing. The number must come out once the rest arrives, so bytes left over are
            // expected to carry across readCardNo calls.
            nodes[0].write(frame("1234567890").copyOfRange(0, 7))
            reader.readCardNo { cards.add(it) }
            assertTrue(cards.isEmpty())
            nodes[0].write(frame("1234567890").copyOfRange(7, 14))
            reader.readCardNo { cards.add(it) }
            assertEquals("1234567890", cards.poll())
            reader.destroy()
            // Reading after destroy is expected to throw IOException.
            assertThrows(IOException::class.java) { reader.readCardNo { } }

            val looping = CardManager(66)
            // init and initFaceClass are run on daemon threads because they keep reading. poll
            // then waits up to 5 seconds for a result.
            thread(isDaemon = true) { looping.init { cards.add(it) } }
            nodes[1].write(frame("0987654321"))
            assertEquals("0987654321", cards.poll(5, TimeUnit.SECONDS))

            val face = CardManager(67)
            thread(isDaemon = true) { face.initFaceClass { cards.add(it) } }
            nodes[2].write(byteArrayOf(0xAA.toByte(), 0x01, 0, 0, 0xFF.toByte(), 0x01))
            // The four bytes after AA 01 are read as the number 0x0000FF01 = 65281, zero-padded to
            // 10 digits.
            assertEquals("0000065281", cards.poll(5, TimeUnit.SECONDS))
        } finally {
            nodes.forEach { it.close() }
        }
    }
}
