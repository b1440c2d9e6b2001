// The host's part that Robolectric does not play, for the launcher and the tests: stand-in serial
// nodes, the service created from a start intent, the TTS engine reporting ready, the main looper run.
package com.oblenix.box.host

import android.content.Intent
import android.os.Looper
import android.speech.tts.TextToSpeech
import com.oblenix.box.service.MyService
import java.io.Closeable
import java.io.File
import java.io.FileInputStream
import java.io.RandomAccessFile
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

/** The bytes as upper-case hex, as the app's frames are written. */
fun ByteArray.hex() = joinToString("") { "%02X".format(it) }

/** Serial port N played by a named pipe /dev/ttyS<N>, held open for reading and writing. */
class SerialNode(port: Int) : Closeable {
    private val node = File("/dev/ttyS$port")
    private val pipe: RandomAccessFile

    init {
        check(!node.exists()) { "$node exists: give the stand-in another port" }
        check(ProcessBuilder("mkfifo", node.path).start().waitFor() == 0) { "mkfifo $node failed" }
        pipe = RandomAccessFile(node, "rw")
    }

    private val input = FileInputStream(pipe.fd)

    /** What was written to the node since the last call, as upper-case hex. */
    fun written(): String {
        val bytes = ByteArray(input.available())
        input.read(bytes)
        return bytes.hex()
    }

    fun write(bytes: ByteArray) = pipe.write(bytes)

    override fun close() {
        pipe.close()
        node.delete()
    }
}

object BoxHost {

    /** Creates MyService from the intent the app asked for, starts it and reports the TTS engine ready. */
    fun startService(intent: Intent): MyService {
        val service = Robolectric.buildService(MyService::class.java, intent).create().startCommand(0, 1).get()
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        return service
    }

    /** Runs the main looper until done() or the time is up. */
    fun waitFor(seconds: Int, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(50)
        }
        return false
    }
}
