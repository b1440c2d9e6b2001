/*
 * Checks speaking through TTSManager with an area port enabled. A speech-list item is spoken,
 * logged with a done result, and bracketed by open and close frames for its channel. An utterance
 * error is logged with an error result and closes that utterance's channel.
 */
package com.oblenix.box

import com.oblenix.box.application.BoxApplication
import com.oblenix.box.data.BoxConfig
import com.oblenix.box.data.TaskVoiceMsgDataBean
import com.oblenix.box.host.BoxHost
import com.oblenix.box.host.SerialNode
import com.oblenix.box.utils.TTSManager
import com.oblenix.box.utils.ext.toJson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

class SpeechTest : BoxTest() {

    private fun tts() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())

    @Test
    fun speechListIsSpokenBetweenAreaFramesAndLogged() = SerialNode(61).use { node ->
        BoxApplication.boxConfig = BoxConfig(schoolId = "s1", areaEnable = true, areaSerialPort = 61)
        TTSManager.speakLogList.clear()
        startService()
        server.answer("/speech/speech-list", """{"code":200,"list":[{"id":"1","channel":20,"speakText":"[r]你好"}]}""")

        assertTrue(BoxHost.waitFor(10) { TTSManager.speakLogList.isNotEmpty() })
        // The "[r]" prefix of speakText is expected to be left out of what is spoken.
        assertEquals(listOf("你好"), tts().spokenTextList)
        assertTrue(server.calls.any { it.url.queryParameter("schoolId") == "s1" })
        assertTrue(TTSManager.speakLogList[0].speakResult.endsWith("==done"))
        // The open frame for channel 20 comes before speaking and the close frame after it.
        assertEquals("AA030104FF" + "AA030104FC", node.written())
    }

    @Test
    fun utteranceErrorIsLoggedAndClosesArea() = SerialNode(62).use { node ->
        BoxApplication.boxConfig = BoxConfig(areaEnable = true, areaSerialPort = 62)
        TTSManager.speakLogList.clear()
        TTSManager.init(app)
        // onError gets the utterance id; here it is the JSON of a bean on channel 5. That gives
        // the close frame AA030005FC: address 00, value 05, FC.
        tts().utteranceProgressListener.onError(TaskVoiceMsgDataBean("2", 5).toJson())
        assertTrue(TTSManager.speakLogList[0].speakResult.endsWith("==error"))
        assertEquals("AA030005FC", node.written())
    }
}
