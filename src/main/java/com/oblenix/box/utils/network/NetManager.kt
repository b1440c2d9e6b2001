/*
 * Sets up the Net library's global configuration once: base address, a five-second connect
 * timeout, error logging, Gson body parsing and a device header. Requests made through Net pick
 * these settings up from NetConfig, so init should run before the first request.
 */
package com.oblenix.box.utils.network

import com.blankj.utilcode.util.DeviceUtils
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.ThrowableUtils
import com.drake.net.NetConfig
import com.drake.net.convert.JSONConvert
import com.drake.net.interceptor.RequestInterceptor
import com.drake.net.interfaces.NetErrorHandler
import com.drake.net.okhttp.setConverter
import com.drake.net.okhttp.setErrorHandler
import com.drake.net.okhttp.setRequestInterceptor
import com.drake.net.request.BaseRequest
import java.lang.reflect.Type
import java.util.concurrent.TimeUnit
import timber.log.Timber

object NetManager {
    fun init() {
        NetConfig.initialize(ApiConstants.API_BASE) {
            connectTimeout(5, TimeUnit.SECONDS)
            setErrorHandler(object : NetErrorHandler {
                // Errors are only logged with their full stack trace; nothing is rethrown or
                // retried here.
                override fun onError(e: Throwable) {
                    val fullStackTrace = ThrowableUtils.getFullStackTrace(e)
                    Timber.e("网络请求异常==$fullStackTrace")
                }

            })
            // The "200" argument is the success code JSONConvert checks for; bodies that pass are
            // parsed with Gson into the requested type.
            setConverter(object : JSONConvert("200") {
                override fun <R> String.parseBody(succeed: Type): R? =
                    GsonUtils.fromJson(this, succeed)
            })
            setRequestInterceptor(object : RequestInterceptor {
                override fun interceptor(request: BaseRequest) {
                    // Every outgoing request carries this device's unique id as the sn header.
                    request.setHeader("sn", DeviceUtils.getUniqueDeviceId())
                }
            })
        }
    }
}
