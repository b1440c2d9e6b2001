/*
 * Carries out remote task commands that arrive as JSON strings: app upgrade, config replacement, a
 * delayed reboot, and turning on logging. task parses each string into a TaskDataBean on an IO
 * coroutine tied to the service lifecycle and routes it by cmd. A config task saves the raw string
 * to SPUtils, replaces BoxApplication.boxConfig and reruns initConfig. It may also start
 * upSpeakLog, which uploads a snapshot of TTSManager.speakLogList. Errors are caught and logged,
 * not rethrown.
 */
package com.oblenix.box.service

import androidx.lifecycle.lifecycleScope
import com.oblenix.box.application.BoxApplication
import com.oblenix.box.data.BoxConfig
import com.oblenix.box.data.TaskDataBean
import com.oblenix.box.utils.A40SMTDManager
import com.oblenix.box.utils.DataConstants
import com.oblenix.box.utils.TTSManager
import com.oblenix.box.utils.ext.toJson
import com.oblenix.box.utils.network.ApiConstants
import com.oblenix.box.utils.network.bean.ResultBean
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.DeviceUtils
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.ThrowableUtils
import com.drake.net.Get
import com.drake.net.Post
import com.google.gson.Gson
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * 任务处理扩展方法
 */
//控制log日志
const val TASK_LOG_ENABLE = "log_enable"

//重启设备
const val TASK_REBOOT = "reboot"

//升级app
const val TASK_UPGRADE_APP = "upgrade_app"

//修改下发配置
const val TASK_CONFIG = "config"

fun MyService.task(taskList: List<String>) {
    lifecycleScope.launch(Dispatchers.IO) {
        try {
            // One try wraps the whole loop, so an exception on any task, such as malformed JSON,
            // skips every task after it in the list. A cmd that matches no branch is ignored.
            taskList.forEach {
                val taskDataBean = Gson().fromJson(it, TaskDataBean::class.java)
                when (taskDataBean.cmd) {
                    TASK_UPGRADE_APP -> {
                        upgradeAppTask(taskDataBean.data)
                    }

                    TASK_CONFIG -> {
                        configTask(taskDataBean.data)
                    }

                    TASK_REBOOT -> {
                        sendLog("【重启机器】", true)
                        // Waits 5000 ms after sending the log before rebooting.
                        delay(5000)
                        A40SMTDManager.reboot()
                    }

                    TASK_LOG_ENABLE -> {
                        // Only sets the flag to true; no command here turns it off.
                        BoxApplication.logEnable = true
                    }
                }
            }
        } catch (e: Exception) {
            Timber.e("任务==执行异常==错误:${ThrowableUtils.getFullStackTrace(e)}")
        }
    }
}

//修改更新配置
fun MyService.configTask(configStr: String) {
    // The raw string is saved before it is parsed. If parsing throws, the exception reaches the
    // catch in task, and initConfig and the log are skipped.
    SPUtils.getInstance().put(BoxApplication.configKey,configStr)
    val configBean= Gson().fromJson(configStr, BoxConfig::class.java)
    BoxApplication.boxConfig = configBean
    // Runs after boxConfig has been replaced, so it reads the new config.
    initConfig()
    sendLog("【修改设备】配置文件下发 ${configBean.toJson()}", true)
    if (configBean.upSpeakLog){
        upSpeakLog()
    }
}

/**
 * 上传报读日志
 */
fun MyService.upSpeakLog(){
    lifecycleScope.launch(Dispatchers.IO) {
        try {
            // Copying the list means entries added while the upload is running are not part of
            // this batch.
            val list =ArrayList(TTSManager.speakLogList)
            if (list.isEmpty()) {
                sendLog("上传报读日志==报读日志为空,本次不进行上传", true)
                return@launch
            }
            //有日志才上传
            Timber.e("上传报读日志==报读日志上传数量:${list.size} ${list.get(0)}")
            var map = hashMapOf<String, Any>()
            map.put("sn", DeviceUtils.getUniqueDeviceId())
            map.put("list", list)
            val apiDeferred = Post<ResultBean<String>>(ApiConstants.API_BOX_UP_SPEAK_LOG) {
                json(map.toJson())
            }
            // await throws if the request fails, so the removal below is skipped and the entries
            // stay for the next upload.
            apiDeferred.await()
            TTSManager.speakLogList.removeAll(list.toSet())
            sendLog("上传报读日志==报读日志上传结束", true)

        } catch (e: Exception) {
            Timber.e("上传报读日志==报读日志上传异常:${ThrowableUtils.getFullStackTrace(e)}")
        }
    }
}

fun MyService.upgradeAppTask(apkUrl: String) {
    sendLog("【软件升级】当前版本号${AppUtils.getAppVersionName()},升级目标版本:${apkUrl}", true)
    // Launched without Dispatchers.IO, unlike the other tasks. The install starts only after the
    // download to apkPath has finished.
    lifecycleScope.launch {
        try {
            //存放文件名
            val apkPath: String = DataConstants.getApkPath(apkUrl)
            //进行下载
            val apiDeferred = Get<File>(apkUrl) {
                setDownloadDir(apkPath)
            }
            apiDeferred.await()
            sendLog("【软件升级】软件下载完毕,正在安装......,升级目标版本:${apkUrl}", true)
            //安装
            AppUtils.installApp(apkPath)
        } catch (e: Exception) {
            Timber.e("任务下发==软件升级异常:${ThrowableUtils.getFullStackTrace(e)}")
        }
    }

}
