/*
 * Queues a heartbeat answer that holds a log_enable task and a config answer, then starts the
 * service. The heartbeat must reach the server with the device's sn. The config fetch must follow,
 * leaving isGetConfig set, logEnable on and schoolId s2 applied.
 */
package com.oblenix.box

import com.blankj.utilcode.util.DeviceUtils
import com.oblenix.box.application.BoxApplication
import com.oblenix.box.host.BoxHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class HeartbeatTest : BoxTest() {

    @Test
    fun heartbeatRunsTasksThenFetchesConfig() {
        BoxApplication.logEnable = false
        server.answer("/tmn-box/heart", """{"code":200,"list":["{\"cmd\":\"log_enable\"}"]}""")
        server.answer("/tmn-box/config", """{"code":200,"data":{"schoolId":"s2"}}""")
        val service = startService()

        // The heartbeat is given up to 40 seconds, longer than await's default of 10.
        val heart = await("/tmn-box/heart", seconds = 40).first()
        assertEquals(DeviceUtils.getUniqueDeviceId(), heart.url.queryParameter("sn"))
        await("/tmn-box/config")
        assertTrue(BoxHost.waitFor(10) { service.isGetConfig && BoxApplication.logEnable })
        assertEquals("s2", BoxApplication.boxConfig.schoolId)
    }
}
