/*
 * Response envelope: single data or a list, plus flag, msg and code.
 */
package com.oblenix.box.utils.network.bean

data class ResultBean<T>(
    val data: T?,
    val list: List<T>?,
    val flag: Boolean,
    val msg: String,
    val code: Int
)
