/*
 * Reads card numbers from the serial device /dev/ttyS<port> and reports each number through a
 * callback. The port and its input stream are opened at construction. init loops forever,
 * readCardNo handles a single read, and initFaceClass loops over a different frame layout. init
 * and readCardNo share tempCard, which accumulates hex text across reads.
 */
package com.oblenix.serialport

import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.math.BigInteger
import java.util.Locale

class CardManager(val port: Int = 3, val baudrate: Int = 9600) {
    private val cardSerialPort: SerialPort = SerialPort(File("/dev/ttyS$port"), baudrate, 0)
    private val cardInputStream = cardSerialPort.inputStream
    private var tempCard: String = ""
    private var cardNo: String = ""

    @Throws(IOException::class)
    fun init(sus:(String)->Unit) {
        // Blocks the calling thread, and leaves the loop only if read throws.
        while (true) {
            val buffercard = ByteArray(64)
            val len = cardInputStream?.read(buffercard) ?: 0
            if (len > 0) {
                // Each byte becomes two hex characters, so a 14-byte frame is 28 characters, and a
                // partial frame waits for later reads.
                tempCard += byteToHexString(buffercard, len)
                if (tempCard.isNotEmpty() && tempCard.length % 28 == 0) {
                    // Keeps only the newest frame. For example, 56 accumulated characters from two
                    // frames are cut to their last 28.
                    if (tempCard.length - 28 > 0)
                        tempCard = tempCard.substring(tempCard.length - 28)
                    // Skips the first byte and takes the next ten bytes as hex, which decode turns
                    // into text.
                    val hexCard = tempCard.substring(2, 22)
                    cardNo = decode(hexCard)
                    sus(cardNo)
                }
            }
        }
    }

    @Throws(IOException::class)
    fun readCardNo(sus:(String)->Unit) {
            val buffercard = ByteArray(64)
            val len = cardInputStream?.read(buffercard) ?: 0
            if (len > 0) {
                tempCard += byteToHexString(buffercard, len)
                if (tempCard.isNotEmpty() && tempCard.length % 28 == 0) {
                    if (tempCard.length - 28 > 0)
                        tempCard = tempCard.substring(tempCard.length - 28)
                    val hexCard = tempCard.substring(2, 22)
                    cardNo = decode(hexCard)
                    sus(cardNo)
                }
            }
    }

    /**
     * Takes hex characters 4 to 11 (bytes 2 to 5) as an unsigned number padded to ten digits. For
     * example, 0000FF00 gives 0000065280.
     */
    fun initFaceClass(sus: (String) -> Unit) {

        while (true) {
            try {
                val buffer = ByteArray(25)
                val len = cardInputStream?.read(buffer) ?: 0
                val hexStr = byteToHexString(buffer, len)
                Log.e("init", "全部是" + hexStr+" "+hexStr.length)
                // Requires at least six bytes (12 hex characters) so that substring(4,12) has all
                // eight characters.
                if(hexStr.length>10) {
                    val hexCardNo = hexStr.substring(4,12);
                    val bigint=BigInteger(hexCardNo,16)
                    var cardNo=String.format("%010d",bigint)
                    sus(cardNo)

                }
            } catch (e: Exception) {
                // Errors are only printed, so the loop keeps reading.
                e.printStackTrace()
            }
        }
    }

    /**
     * 将字节转换为16进制字符串，单个字符前补0
     */
    private fun byteToHexString(bArray: ByteArray, size: Int): String {
        val sb = StringBuffer(size / 2 + size)

        for (i in 0 until size) {
            // Pads values below 0x10 to two digits. For example, byte 0x0A becomes 0A.
            if (Integer.toHexString(bArray[i].toInt() and 0xff).length < 2)
                sb.append(0)
            sb.append(Integer.toHexString(bArray[i].toInt() and 0xff).toUpperCase(Locale.getDefault()))
        }
        return sb.toString()
    }

    private fun decode(bytes: String): String {
        val hexChars = "0123456789ABCDEF"
        val baos = ByteArrayOutputStream(bytes.length / 2)
        // Expects even-length uppercase hex, as byteToHexString produces, and turns each pair into
        // one byte.
        for (i in 0 until bytes.length step 2) {
            baos.write(
                hexChars.indexOf(bytes[i])
                    .shl(4) or hexChars.indexOf(
                    bytes[i + 1]
                )
            )
        }
        val ba = baos.toByteArray()
        // Kotlin's String(ByteArray) decodes the bytes as UTF-8.
        return String(ba)
    }

    @Throws(IOException::class)
    fun destroy() {
        cardSerialPort.close()
        cardInputStream?.close()
    }
}
