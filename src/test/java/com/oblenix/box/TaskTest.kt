package com.oblenix.box

import android.app.NotificationManager
import android.content.Intent
import android.media.AudioManager
import com.blankj.utilcode.util.DeviceUtils
import com.blankj.utilcode.util.SPUtils
import com.google.gson.JsonParser
import com.oblenix.box.application.BoxApplication
import com.oblenix.box.data.BoxConfig
import com.oblenix.box.data.TaskVoiceMsgDataBean
import com.oblenix.box.host.BoxHost
import com.oblenix.box.service.getConfig
import com.oblenix.box.service.sendLog
import com.oblenix.box.service.task
import com.oblenix.box.service.upSpeakLog
import com.oblenix.box.utils.DataConstants
import com.oblenix.box.utils.TTSManager
import com.oblenix.box.utils.ext.toJson
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** The tasks a heartbeat hands to task(), and the config fetch and log uploads they rest on. */
class TaskTest : BoxTest() {

    private fun smdtCalls() = ShadowLog.getLogsForTag("SmdtManager").map { it.msg }

    /**
     * Returns the text of notification 111, or null when it is not posted.
     */
    private fun bound() = shadowOf(app.getSystemService(NotificationManager::class.java))
        .getNotification(111)?.extras?.getString("android.text")

    @Test
    fun configTaskSavesAndAppliesConfig() {
        val now = Calendar.getInstance()
        // Calendar counts Sunday as 1 to Saturday as 7; this maps it to Monday as 1 to Sunday as
        // 7. For example, Wednesday (4) becomes 3 and Sunday becomes 7. runWeek then lists every
        // day but today.
        val today = if (now.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) 7 else now.get(Calendar.DAY_OF_WEEK) - 1
        val config = BoxConfig(version = "0.9", soundVolume = 50, shutDownTime = "19:30", bootTime = "06:10",
            runWeek = (1..7).filter { it != today }.joinToString(","))
        // The second board call is expected to schedule a shutdown 5 or 6 minutes from now. Both
        // times are accepted because the minute can turn over between here and that call.
        val shutdowns = (5..6).map { SimpleDateFormat("HH:mm").format(now.timeInMillis + it * 60_000L) }
        startService().task(listOf(mapOf("cmd" to "config", "data" to config.toJson()).toJson()))

        await("/tmn-box/change-version", "version=1.0")
        await("/tmn-box/up-log", "【修改设备】")
        assertEquals(config.toJson(), SPUtils.getInstance().getString(BoxApplication.configKey))
        // soundVolume 50 is expected to set the music stream to 8.
        assertEquals(8, app.getSystemService(AudioManager::class.java)!!.getStreamVolume(AudioManager.STREAM_MUSIC))
        assertTrue(BoxHost.waitFor(5) { smdtCalls().size == 2 })
        // The first call passes the configured shutDownTime and bootTime. The second replaces the
        // shutdown with a near time, since today is not a run day.
        assertEquals("smdtSetTimingSwitchMachine(19:30, 06:10, 1)", smdtCalls()[0])
        assertTrue(smdtCalls()[1], shutdowns.any { smdtCalls()[1] == "smdtSetTimingSwitchMachine($it, 06:10, 1)" })
    }

    @Test
    fun rebootTaskLogsThenRebootsAfterFiveSeconds() {
        val start = System.currentTimeMillis()
        startService().task(listOf("""{"cmd":"reboot"}"""))
        await("/tmn-box/up-log", "【重启机器】")
        assertTrue(BoxHost.waitFor(10) { "smdtReboot(reboot)" in smdtCalls() })
        // The reboot must come no sooner than 5 seconds after the task was handed over.
        assertTrue(System.currentTimeMillis() - start >= 5000)
    }

    @Test
    fun logsUploadOnlyWhenSwitchedOnOrState() {
        BoxApplication.logEnable = false
        val service = startService()
        service.sendLog("plain-1")
        service.sendLog("state-1", true)
        // A log marked as state (second argument true) is uploaded even with logEnable false,
        // carrying the device id in its sn header.
        assertEquals(DeviceUtils.getUniqueDeviceId(), await("/tmn-box/up-log", "log=state-1").first().sn)
        assertTrue(server.calls.none { it.body.contains("plain-1") })

        // After a log_enable task turns logEnable on, a plain log is uploaded too.
        service.task(listOf("""{"cmd":"log_enable"}"""))
        assertTrue(BoxHost.waitFor(5) { BoxApplication.logEnable })
        service.sendLog("plain-2")
        await("/tmn-box/up-log", "log=plain-2")
    }

    @Test
    fun upgradeTaskDownloadsAndInstalls() {
        val apk = byteArrayOf(0x50, 0x4B, 3, 4, 0, 1, 2)
        server.answer("/app/box.apk", MockResponse().setBody(Buffer().write(apk)))
        val url = "https://api.box-service.example/app/box.apk"
        startService().task(listOf("""{"cmd":"upgrade_app","data":"$url"}"""))

        assertTrue(BoxHost.waitFor(10) { shadowOf(app).peekNextStartedActivity() != null })
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The file at getApkPath(url) must hold exactly the bytes the server sent, and an install
        // view intent for the APK type must have been started.
        assertTrue(File(DataConstants.getApkPath(url)).readBytes().contentEquals(apk))
    }

    @Test
    fun configFetchAppliesBoundConfigOrShowsUnbound() {
        BoxApplication.boxConfig = BoxConfig()
        val service = startService()
        server.answer("/tmn-box/config", """{"code":200,"data":{"schoolId":"s1","soundVolume":20}}""")
        service.getConfig()
        // A 200 answer is expected to apply and save the config, set isGetConfig and show bound as
        // yes.
        assertTrue(BoxHost.waitFor(10) { bound() == "是否绑定:是" })
        assertTrue(service.isGetConfig)
        assertEquals("s1", BoxApplication.boxConfig.schoolId)
        assertTrue(SPUtils.getInstance().getString(BoxApplication.configKey).contains("\"s1\""))
        assertEquals(DeviceUtils.getUniqueDeviceId(), await("/tmn-box/config").first().url.queryParameter("sn"))

        server.answer("/tmn-box/config", """{"code":500,"msg":"not bound"}""")
        service.getConfig()
        // A non-200 answer shows bound as no and leaves the earlier config in place.
        assertTrue(BoxHost.waitFor(10) { bound() == "是否绑定:否" })
        assertEquals("s1", BoxApplication.boxConfig.schoolId)
    }

    @Test
    fun speakLogUploadsListOrOnlyStateLogWhenEmpty() {
        TTSManager.speakLogList.clear()
        val service = startService()
        service.upSpeakLog()
        // With an empty speak log, only a state log saying the list is empty is uploaded, and
        // up-speak-log is never called.
        await("/tmn-box/up-log", "报读日志为空")
        assertTrue(server.calls.none { it.url.encodedPath == "/tmn-box/up-speak-log" })

        TTSManager.speakLogList.add(TaskVoiceMsgDataBean("7", 3, "hi", "t==done"))
        service.upSpeakLog()
        // The JSON body carries sn and the list. After the upload the list is expected to be
        // cleared and an end-of-upload log sent.
        val body = JsonParser.parseString(await("/tmn-box/up-speak-log").first().body).asJsonObject
        assertEquals(DeviceUtils.getUniqueDeviceId(), body["sn"].asString)
        assertEquals("t==done", body["list"].asJsonArray[0].asJsonObject["speakResult"].asString)
        assertTrue(BoxHost.waitFor(5) { TTSManager.speakLogList.isEmpty() })
        await("/tmn-box/up-log", "报读日志上传结束")
    }
}
