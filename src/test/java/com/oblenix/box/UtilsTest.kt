package com.oblenix.box

import android.util.Log
import com.oblenix.box.data.TaskDataBean
import com.oblenix.box.data.TaskVoiceMsgDataBean
import com.oblenix.box.service.formatTime
import com.oblenix.box.utils.A40SMTDManager
import com.oblenix.box.utils.DataConstants
import com.oblenix.box.utils.ext.jsonToBean
import com.oblenix.box.utils.ext.logw
import com.oblenix.box.utils.ext.toBeanList
import com.oblenix.box.utils.ext.toJson
import com.oblenix.box.utils.ext.toast
import java.io.File
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

class UtilsTest : BoxTest() {

    @Test
    fun boardCallsReachVendorApi() {
        // The long form reaches the board as smdtSetPowerOnOff with mode 3. The string form
        // reaches smdtSetTimingSwitchMachine with enable "1".
        A40SMTDManager.setBoot(19L, 30L, 6L, 10L)
        A40SMTDManager.setBoot("19:30", "06:10")
        A40SMTDManager.reboot()
        A40SMTDManager.shutDown()
        assertEquals(listOf("smdtSetPowerOnOff(19, 30, 6, 10, 3)", "smdtSetTimingSwitchMachine(19:30, 06:10, 1)",
            "smdtReboot(reboot)", "shutDown()"), ShadowLog.getLogsForTag("SmdtManager").map { it.msg })
    }

    @Test
    fun helpersConvertFormatAndLog() {
        assertEquals(2, """[{"id":"1","channel":2}]""".toBeanList<TaskVoiceMsgDataBean>()[0].channel)
        val task = TaskDataBean("config", "{}")
        assertEquals(task, task.toJson().jsonToBean<TaskDataBean>())
        // Calendar months start at 0, so this is 2 January 2024, 03:04:05. It is formatted with
        // zero-padded fields and Chinese unit characters.
        val time = Calendar.getInstance().apply { set(2024, 0, 2, 3, 4, 5) }.timeInMillis
        assertEquals("2024年01月02日 03时04分05秒", formatTime(time))
        val apk = DataConstants.getApkPath("https://h.example/a/box.apk")
        // The APK path keeps the URL's last segment under /anke/apk/, and the file is expected to
        // exist once the path is asked for.
        assertTrue(apk.endsWith("/anke/apk/box.apk") && File(apk).isFile)
        app toast { "hi" }
        assertEquals("hi", ShadowToast.getTextOfLatestToast())
        logw { "warned" }
        // logw is expected to log its lambda's text at warning level.
        assertTrue(ShadowLog.getLogs().any { it.msg == "warned" && it.type == Log.WARN })
    }
}
