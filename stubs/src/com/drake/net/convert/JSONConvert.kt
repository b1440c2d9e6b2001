// Stand-in for the com.drake.net network library: JSON bodies whose "code" field tells success.
package com.drake.net.convert

import java.io.IOException
import java.lang.reflect.Type
import okhttp3.Response
import org.json.JSONObject

/** A 2xx body whose "code" equals [success] goes to parseBody; anything else throws with "msg". */
abstract class JSONConvert(private val success: String) : NetConverter {

    override fun <R> onConvert(succeed: Type, response: Response): R? {
        val body = response.body!!.string()
        if (!response.isSuccessful) throw IOException("HTTP ${response.code} ${response.request.url}")
        val json = JSONObject(body)
        if (json.optString("code") != success) throw IOException(json.optString("msg"))
        return body.parseBody(succeed)
    }

    abstract fun <R> String.parseBody(succeed: Type): R?
}
