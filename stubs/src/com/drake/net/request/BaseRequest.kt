// Stand-in for the com.drake.net network library: one request, built by the caller's block.
package com.drake.net.request

import com.drake.net.NetConfig
import java.io.File
import java.io.IOException
import java.lang.reflect.Type
import okhttp3.FormBody
import okhttp3.Headers
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Builds and synchronously runs one OkHttp call, picking query parameters or form fields from the
 * method string, while the library splits this across UrlRequest and BodyRequest subclasses of an
 * abstract BaseRequest.
 */
class BaseRequest(private val method: String, path: String) {

    private val url = (if (path.startsWith("http")) path else NetConfig.host + path).toHttpUrl().newBuilder()
    private val headers = Headers.Builder()
    private val form = FormBody.Builder()
    private var body: RequestBody? = null
    private var downloadDir: String? = null

    fun setHeader(name: String, value: String) {
        headers.set(name, value)
    }

    /** A query parameter for GET, a form field for POST. */
    fun param(name: String, value: String) {
        if (method == "GET") url.addQueryParameter(name, value) else form.add(name, value)
    }

    fun json(body: String) {
        this.body = body.toRequestBody("application/json; charset=utf-8".toMediaType())
    }

    /** A directory to download into, or the full path of the file to write. */
    fun setDownloadDir(path: String) {
        downloadDir = path
    }

    @Suppress("UNCHECKED_CAST")
    fun <M> execute(type: Type): M {
        NetConfig.requestInterceptor?.interceptor(this)
        val request = Request.Builder().url(url.build()).headers(headers.build())
            .method(method, if (method == "GET") null else body ?: form.build()).build()
        NetConfig.okHttpClient.newCall(request).execute().use { response ->
            if (type != File::class.java) return NetConfig.converter.onConvert<M>(type, response) as M
            if (!response.isSuccessful) throw IOException("HTTP ${response.code} ${request.url}")
            val file = File(downloadDir ?: System.getProperty("java.io.tmpdir"))
                .let { if (it.isDirectory) File(it, request.url.pathSegments.last()) else it }
            file.outputStream().use { response.body!!.byteStream().copyTo(it) }
            return file as M
        }
    }
}
