// The start: runs the app in its host (Robolectric) the way a box does, against the stand-in server,
// for box.seconds. Each numbered folder of box.data holds the server's answers that become pending
// that many seconds after the start. Not part of the normal test run: mvn -B test -Dtest=BoxLauncher
package com.oblenix.box.host

import android.app.Notification
import android.app.NotificationManager
import android.media.AudioManager
import com.drake.net.NetConfig
import com.oblenix.box.MainActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BoxLauncher {

    @Test
    fun run() {
        ShadowLog.stream = System.out
        val data = File(System.getProperty("box.data", "stubs/server/sample"))
        val steps = data.listFiles()!!.filter { it.isDirectory }.sortedBy { it.name.toInt() }.toMutableList()
        val server = BoxServer()
        NetConfig.okHttpClient = server.route(NetConfig.okHttpClient)
        val ports = Regex("areaSerialPort\\W+(\\d+)").findAll(data.walk().filter { it.extension == "json" }
            .joinToString { it.readText() }).map { it.groupValues[1].toInt() }.toSet()
        val nodes = ports.associateWith { SerialNode(it) }
        val app = RuntimeEnvironment.getApplication()
        val start = System.currentTimeMillis()
        try {
            Robolectric.buildActivity(MainActivity::class.java).setup()
            println("[host] toast: ${ShadowToast.getTextOfLatestToast()}")
            val service = BoxHost.startService(shadowOf(app).nextStartedService)
            val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
            val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
            val audio = app.getSystemService(AudioManager::class.java)!!
            val shown = mutableSetOf<String>()
            var spoken = 0
            var volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC)
            BoxHost.waitFor(System.getProperty("box.seconds", "75").toInt()) {
                while (steps.isNotEmpty() && steps[0].name.toInt() * 1000 <= System.currentTimeMillis() - start) {
                    server.load(steps.removeAt(0))
                }
                notifications.allNotifications.map { it.extras.getString(Notification.EXTRA_TEXT) }
                    .filter { shown.add(it!!) }.forEach { println("[host] notification: $it") }
                audio.getStreamVolume(AudioManager.STREAM_MUSIC).takeIf { it != volume }?.let {
                    volume = it
                    println("[host] music volume: $it of ${audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)}")
                }
                tts.spokenTextList.drop(spoken).forEach { println("[host] spoken: $it"); spoken++ }
                nodes.forEach { (port, node) ->
                    node.written().takeIf { it.isNotEmpty() }?.let { println("[host] /dev/ttyS$port <- $it") }
                }
                shadowOf(app).nextStartedActivity?.let { println("[host] activity started: $it") }
                false
            }
            service.onDestroy()
        } finally {
            nodes.values.forEach { it.close() }
        }
    }
}
