/*
 * A foreground service that starts text-to-speech when it is created and runs two polling loops,
 * each on its own single thread. The heartbeat loop sends the device id every 30 seconds, passes
 * any returned list to task, and calls getConfig until isGetConfig becomes true. The speech loop
 * asks for the school's speech list once a second while nothing is being spoken, then speaks each
 * item and sends it to the radio. Both loops end when lifecycleScope is cancelled.
 */
package com.oblenix.box.service

import android.app.Notification
import android.content.Intent
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.lifecycleScope
import com.oblenix.box.R
import com.oblenix.box.application.BoxApplication
import com.oblenix.box.data.TaskVoiceMsgDataBean
import com.oblenix.box.utils.TTSManager
import com.oblenix.box.utils.network.ApiConstants
import com.oblenix.box.utils.network.bean.ResultBean
import com.blankj.utilcode.util.DeviceUtils
import com.blankj.utilcode.util.NetworkUtils
import com.blankj.utilcode.util.ThrowableUtils
import com.drake.net.Get
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.newSingleThreadContext
import timber.log.Timber

class MyService : LifecycleService() {

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The notification shows the device's unique id, so the box can be identified from the
        // status bar.
        val builder = Notification.Builder(this)
            .setContentText(
                """
             设备码:${DeviceUtils.getUniqueDeviceId()}
            """.trimIndent()
            )
            .setSmallIcon(R.drawable.logo)
        val notification = builder.build()
        // The id is fixed, so each start command replaces the same notification instead of adding
        // another one.
        startForeground(110, notification)
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onCreate() {
        super.onCreate()
        TTSManager.init(this)
        heartTimer()
        speechTimer()
        checkLastApp()
    }

    /**
     * 心跳检测
     */
    private fun heartTimer() {
        // Each loop gets its own dedicated thread and runs until lifecycleScope is cancelled. The
        // delay comes first, so the first heartbeat goes out 30 seconds after creation. Each thread
        // is closed when its loop ends.
        val heartContext = newSingleThreadContext("heartTask")
        lifecycleScope.launch(heartContext) {
            while (true) {
                delay(30000)

            try {
                if (!NetworkUtils.isAvailable()) {
                    Timber.e("心跳失败==无可用网络")
                } else {
                    // The device id is sent as "sn". Only a non-null list from the response
                    // reaches task.
                    Get<ResultBean<String>>(ApiConstants.API_HEART) {
                        param("sn", DeviceUtils.getUniqueDeviceId())
                    }.await().apply {
                        this.list?.let {
                            task(it)
                        }
                    }
                }
            } catch (e: Exception) {
                // Any failure, including a network error, is only logged. The config check below
                // still runs, and the loop continues.
                Timber.e("心跳异常" + ThrowableUtils.getFullStackTrace(e))
            }

            //如果未初始化服务器参数,则获取
            if (!isGetConfig) {
                // getConfig is tried again on every heartbeat until isGetConfig is true.
                getConfig()
            }
        }
        }.invokeOnCompletion { heartContext.close() }
    }


    /**
     * 定时任务-播报--开启电台广播--句子
     */
    private fun speechTimer() {
        val speechContext = newSingleThreadContext("speechTimer")
        lifecycleScope.launch(speechContext) {
            while (true) {
                delay(1000)
            try {

                if (!NetworkUtils.isAvailable()) {
                    Timber.e("报读定时任务==两秒一次==当前无网络,暂时不检测")
                    // Skips the request. The delay at the top of the loop still runs, so the
                    // network check repeats each second.
                    continue
                }

                val schoolId = BoxApplication.boxConfig.schoolId

                // No new list is fetched while speech is playing.
                if (!TTSManager.isSpeakNow) {
                    //请求报读
                    Get<ResultBean<TaskVoiceMsgDataBean>>(
                        ApiConstants.API_GET_SPEECH_LIST
                    ) {
                        param("schoolId", schoolId)
                    }.await().apply {
                        this.list?.apply {
                            // Each item goes to TTSManager.speak and to wirelessRadio with its
                            // text and channel, in list order.
                            forEach {
                                TTSManager.speak(it)
                                ExpandFunManager.wirelessRadio(it.speakText, it.channel)
                            }
                        }
                    }
                }

            } catch (e: Exception) {
                // The failure is printed and reported with sendLog. Polling resumes on the next
                // second.
                e.printStackTrace()
                sendLog(
                    "获取报读数据失败,异常:" + e.localizedMessage
                )
            }
        }
        }.invokeOnCompletion { speechContext.close() }
    }

    var isGetConfig = false

    override fun onDestroy() {
        // TTS is released first. super.onDestroy then moves the lifecycle to destroyed, which
        // cancels both loops.
        TTSManager.destroy()
        super.onDestroy()
    }
}
