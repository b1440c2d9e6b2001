package com.oblenix.box

import android.app.Application
import android.content.Intent
import com.blankj.utilcode.util.Utils
import com.drake.net.NetConfig
import com.oblenix.box.host.BoxHost
import com.oblenix.box.host.BoxServer
import com.oblenix.box.service.MyService
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import timber.log.Timber

/** The app as Robolectric creates it from the manifest, its requests routed to one stand-in server. */
@RunWith(RobolectricTestRunner::class)
abstract class BoxTest {
    companion object {
        val server by lazy { BoxServer() }
    }

    val app: Application get() = RuntimeEnvironment.getApplication()
    private var started: MyService? = null

    @Before
    fun route() {
        // Android creates utilcodex's file provider at each start, which hands it the app; Robolectric does not.
        Utils.init(app)
        server.calls.clear()
        NetConfig.okHttpClient = server.route(NetConfig.okHttpClient)
    }

    @After
    fun stop() {
        started?.onDestroy()
        Timber.uprootAll()
    }

    fun startService(intent: Intent = Intent(app, MyService::class.java)) =
        BoxHost.startService(intent).also { started = it }

    /** The requests to path, once there is one whose body holds text. */
    fun await(path: String, text: String = "", seconds: Int = 10): List<BoxServer.Call> {
        val found = { server.calls.filter { it.url.encodedPath == path && it.body.contains(text) } }
        assertTrue("no request to $path with $text", BoxHost.waitFor(seconds) { found().isNotEmpty() })
        return found()
    }
}
