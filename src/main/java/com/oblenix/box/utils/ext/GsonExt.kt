/*
 * Converts between JSON strings and Kotlin objects with Gson, making a new Gson instance on every
 * call.
 */
package com.oblenix.box.utils.ext

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * Builds a parameterized MutableList<T> type so that Gson deserializes each element as T.
 */
inline fun <reified T> String.toBeanList() = Gson().fromJson(this, TypeToken.getParameterized(MutableList::class.java, T::class.java).type) as List<T>

inline fun <reified T> String.jsonToBean(): T = Gson().fromJson(this, T::class.java)

fun Any.toJson(): String = Gson().run { toJson(this@toJson) }
