// Stand-in for the com.drake.net network library (no registry here serves it): a small working
// replacement on OkHttp, written from this app's calls.
package com.drake.net

import com.drake.net.convert.NetConverter
import com.drake.net.interceptor.RequestInterceptor
import com.drake.net.interfaces.NetErrorHandler
import okhttp3.OkHttpClient

object NetConfig {
    /** Prefixed to request paths that are not full URLs. */
    var host = ""
    /** The client every request goes through; a host may replace it, e.g. to route requests. */
    var okHttpClient = OkHttpClient()
    lateinit var converter: NetConverter
    var errorHandler: NetErrorHandler? = null
    var requestInterceptor: RequestInterceptor? = null

    fun initialize(host: String = "", config: OkHttpClient.Builder.() -> Unit = {}) {
        this.host = host
        okHttpClient = OkHttpClient.Builder().apply(config).build()
    }
}
