// Stand-in for the box's management server (it commands the box, so it is not rebuilt here):
// okhttp's MockWebServer answering each API path with the answers it is given, each pending answer
// once; POSTs and paths with nothing pending get a plain success body. It prints every request.
package com.oblenix.box.host

import com.oblenix.box.utils.network.ApiConstants
import java.io.File
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

class BoxServer : Dispatcher() {

    /** One request as the box sent it; a form body is given decoded. */
    class Call(val method: String, val url: HttpUrl, val sn: String?, val body: String)

    val calls = CopyOnWriteArrayList<Call>()
    private val pending = ConcurrentHashMap<String, ConcurrentLinkedQueue<MockResponse>>()
    private val server = MockWebServer().also { it.dispatcher = this; it.start() }

    /** Queues one answer for a path such as /tmn-box/heart. */
    fun answer(path: String, response: MockResponse) {
        pending.getOrPut(path) { ConcurrentLinkedQueue() }.add(response)
    }

    fun answer(path: String, body: String) = answer(path, MockResponse().setBody(body))

    /** Queues each file of a folder: tmn-box/heart.json answers /tmn-box/heart, app/box.apk /app/box.apk. */
    fun load(dir: File) = dir.walk().filter { it.isFile }.forEach {
        answer("/" + it.relativeTo(dir).invariantSeparatorsPath.removeSuffix(".json"),
            MockResponse().setBody(Buffer().write(it.readBytes())))
    }

    override fun dispatch(request: RecordedRequest): MockResponse {
        val form = request.getHeader("Content-Type").orEmpty().startsWith("application/x-www-form-urlencoded")
        val body = request.body.readUtf8().let { if (form) URLDecoder.decode(it, "UTF-8") else it }
        val call = Call(request.method!!, request.requestUrl!!, request.getHeader("sn"), body)
        println("[server] ${call.method} ${call.url.encodedPath} ${call.url.query ?: ""} sn=${call.sn} ${call.body}")
        calls += call
        return pending[call.url.encodedPath]?.poll() ?: MockResponse().setBody(OK)
    }

    /** The app's client, with its requests for the API host sent here. */
    fun route(client: OkHttpClient): OkHttpClient = client.newBuilder().addInterceptor { chain ->
        val url = chain.request().url
        chain.proceed(if (url.host != API_HOST) chain.request() else chain.request().newBuilder()
            .url(url.newBuilder().scheme("http").host(server.hostName).port(server.port).build()).build())
    }.build()

    companion object {
        const val OK = """{"code":200,"flag":true,"msg":"ok"}"""
        val API_HOST = ApiConstants.API_BASE.toHttpUrl().host
    }
}
