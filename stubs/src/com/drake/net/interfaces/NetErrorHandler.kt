// Stand-in for the com.drake.net network library: told of every failed request.
package com.drake.net.interfaces

interface NetErrorHandler {
    fun onError(e: Throwable)
}
