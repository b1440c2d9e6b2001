package com.oblenix.box

import android.app.Notification
import android.os.Looper
import com.blankj.utilcode.util.DeviceUtils
import com.blankj.utilcode.util.SPUtils
import com.oblenix.box.application.BoxApplication
import com.oblenix.box.host.BoxHost
import com.oblenix.box.service.MyService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast

class AppTest : BoxTest() {

    @Test
    fun startOpensServiceAsksPermissionsAndFinishes() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Work posted to the main looper during setup, such as the toast and the finish, has run
        // only after this idle, so the checks come after it.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("软件运行成功", ShadowToast.getTextOfLatestToast())
        assertEquals(100, shadowOf(activity).lastRequestedPermission.requestCode)
        assertTrue(activity.isFinishing)
        assertEquals(MyService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        SPUtils.getInstance().put(BoxApplication.configKey, """{"schoolId":"s9","soundVolume":30}""")
        // initConfig is private, so it is called by reflection on the application; it must run
        // after the JSON is saved under configKey to pick it up.
        BoxApplication::class.java.getDeclaredMethod("initConfig").apply { isAccessible = true }.invoke(app)
        assertEquals("s9", BoxApplication.boxConfig.schoolId)
        assertEquals(30, BoxApplication.boxConfig.soundVolume)
    }

    @Test
    fun serviceNotifiesStartsSpeechAndChecksVersion() {
        // Threads are counted by name against the count taken before the start, not against zero,
        // so timer threads of the same names that are already running do not fail the final check.
        val timerThreads = { Thread.getAllStackTraces().keys.count { it.name == "heartTask" || it.name == "speechTimer" } }
        val before = timerThreads()
        val service = startService()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("设备码:" + DeviceUtils.getUniqueDeviceId(), notification.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(R.drawable.logo, notification.smallIcon.resId)
        assertNotNull(ShadowTextToSpeech.getLastTextToSpeechInstance())

        // The device id is expected twice: once in the request's sn header and once in its sn
        // query parameter.
        val check = await("/tmn-box/check-last-app").first()
        assertEquals(DeviceUtils.getUniqueDeviceId(), check.sn)
        assertEquals(DeviceUtils.getUniqueDeviceId(), check.url.queryParameter("sn"))
        assertEquals("1.0", check.url.queryParameter("version"))
        await("/speech/speech-list")

        service.onDestroy()
        // Timer threads can take a moment to stop after onDestroy, so the count is polled for up
        // to 5 seconds while the main looper runs.
        assertTrue("timer threads outlive the service", BoxHost.waitFor(5) { timerThreads() == before })
    }
}
