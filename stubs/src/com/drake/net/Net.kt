// Stand-in for the com.drake.net network library: the request calls a coroutine scope offers.
package com.drake.net

import com.drake.net.request.BaseRequest
import java.lang.reflect.Type
import kotlin.reflect.javaType
import kotlin.reflect.typeOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async

/** GET path; M = File downloads the body, any other M is parsed by the converter. */
@OptIn(ExperimentalStdlibApi::class)
inline fun <reified M> CoroutineScope.Get(path: String, noinline block: BaseRequest.() -> Unit = {}): Deferred<M> =
    request("GET", path, typeOf<M>().javaType, block)

/** POST path with form fields (param) or a JSON body (json). */
@OptIn(ExperimentalStdlibApi::class)
inline fun <reified M> CoroutineScope.Post(path: String, noinline block: BaseRequest.() -> Unit = {}): Deferred<M> =
    request("POST", path, typeOf<M>().javaType, block)

/** Runs apart from the caller's job, so a failed request reaches the caller only through await(). */
fun <M> CoroutineScope.request(method: String, path: String, type: Type, block: BaseRequest.() -> Unit): Deferred<M> =
    async(Dispatchers.IO + SupervisorJob()) {
        try {
            BaseRequest(method, path).apply(block).execute<M>(type)
        } catch (e: Exception) {
            NetConfig.errorHandler?.onError(e)
            throw e
        }
    }
