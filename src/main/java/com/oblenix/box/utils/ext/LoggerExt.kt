/*
 * Thin Timber wrappers that take message lambdas. initLogger must run first to plant the debug
 * tree, because Timber prints nothing until a tree is planted.
 */
package com.oblenix.box.utils.ext

import android.content.Context
import android.widget.Toast
import timber.log.Timber

fun initLogger() {
    Timber.plant(Timber.DebugTree())
}

/**
 * The supplier is invoked on every call, even when no tree will print the message.
 */
fun logd(supplier: () -> String) {
    Timber.d(supplier())
}

fun logi(supplier: () -> String) {
    Timber.i(supplier())
}

fun logw(supplier: () -> String) {
    Timber.w(supplier())
}

fun loge(supplier: () -> String) {
    Timber.e(supplier())
}

infix fun Context.toast(value: () -> String) {
    Toast.makeText(this, value(), Toast.LENGTH_SHORT).show()
}

fun log(supplier: () -> String) {
    Timber.d(supplier())
}
