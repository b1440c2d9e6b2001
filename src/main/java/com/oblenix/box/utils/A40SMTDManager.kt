/*
 * Wraps SmdtManager, created lazily from BoxApplication.instance on first use, to reboot, shut
 * down and schedule power off/on times.
 */
package com.oblenix.box.utils

import android.app.smdt.SmdtManager
import com.oblenix.box.application.BoxApplication
import timber.log.Timber

/**
 * 盒子开关机工具类
 */
object A40SMTDManager {

    private val smdt by lazy { SmdtManager.create(BoxApplication.instance) }

    fun reboot() {
        try {
            smdt.smdtReboot("reboot")
        } catch (e: Exception) {
            Timber.e("开关机异常")
        }

    }

    fun setBoot(
        shutdownHour : Long,
        shutdownMinute : Long,
        bootHour : Long,
        bootMinute: Long,
    ) {
        // Each value is narrowed Long→Int→Char, so 22 becomes the character with code 22, not
        // "22". Exceptions thrown here and in shutDown propagate, while the other calls catch and
        // log them.
        val result = smdt.smdtSetPowerOnOff(
            shutdownHour.toInt().toChar(),
            shutdownMinute.toInt().toChar(),
            bootHour.toInt().toChar(),
            bootMinute.toInt().toChar(),
            3.toChar()
        )
        Timber.e("设置开关机结果$result")
    }

    fun setBoot(shutdownTime:String,bootTime:String) {
        try {
            smdt.smdtSetTimingSwitchMachine(shutdownTime, bootTime , "1");
        } catch (e: Exception) {
            Timber.e("开关机异常")
        }

    }

    fun shutDown() {
        smdt.shutDown()
    }


}
