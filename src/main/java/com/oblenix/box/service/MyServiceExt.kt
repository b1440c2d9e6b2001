/*
 * Extension functions on MyService that download the box configuration, apply it and report status
 * and logs to the server. getConfig saves the downloaded config to SPUtils and
 * BoxApplication.boxConfig, sets isGetConfig, then calls initConfig. initConfig sets the music
 * volume, calls setOnOff to schedule power off and on, and reports the version when it differs
 * from the config. Network calls run in lifecycleScope on the IO dispatcher, and the bound-status
 * notification is posted on Main.
 */
package com.oblenix.box.service

import android.media.AudioManager
import androidx.lifecycle.lifecycleScope
import com.oblenix.box.R
import com.oblenix.box.application.BoxApplication
import com.oblenix.box.data.BoxConfig
import com.oblenix.box.utils.A40SMTDManager
import com.oblenix.box.utils.ext.toJson
import com.oblenix.box.utils.network.ApiConstants
import com.oblenix.box.utils.network.bean.ResultBean
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.DeviceUtils
import com.blankj.utilcode.util.NetworkUtils
import com.blankj.utilcode.util.NotificationUtils
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.StringUtils
import com.blankj.utilcode.util.ThrowableUtils
import com.blankj.utilcode.util.TimeUtils
import com.blankj.utilcode.util.VolumeUtils
import com.drake.net.Get
import com.drake.net.Post
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import timber.log.Timber

fun MyService.initConfig() {
    val boxConfig = BoxApplication.boxConfig
    //设置音量
    val maxVolume = VolumeUtils.getMaxVolume(AudioManager.STREAM_MUSIC)
    // soundVolume is treated as a percentage of the stream maximum, rounded up; for example 50
    // with a maximum of 15 gives ceil(7.5) = 8.
    VolumeUtils.setVolume(
        AudioManager.STREAM_MUSIC,
        Math.ceil(boxConfig.soundVolume * maxVolume * 0.01).toInt().coerceAtLeast(0)
            .coerceAtMost(100), 0
    )
    //设置开关机
    setOnOff()
    /**
     * 软件更新程序
     */
    val versionName = AppUtils.getAppVersionName()
    sendLog("初始化==配置文件==当前版本号" + versionName)
    // Runs only when the configured version differs from the installed version name; the server
    // response is logged but nothing here changes boxConfig.version.
    if (boxConfig.version != versionName) {
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                sendLog("初始化==配置文件==开始更新软件版本号")
                val res = Post<ResultBean<String>>(ApiConstants.API_GET_CHANGE_VERSION) {
                    param("sn", DeviceUtils.getUniqueDeviceId())
                    param("version", versionName)
                }.await()
                sendLog("初始化==配置文件==更新软件版本号,结果:$res")
            } catch (e: Exception) {
                Timber.e("软件版本修复异常:${ThrowableUtils.getFullStackTrace(e)}")
            }
        }
    }
}

fun MyService.setOnOff() {
    val boxConfig = BoxApplication.boxConfig
    //设置开关机
    sendLog("【设置开关机时间】下次开机时间(第二天)：${boxConfig.bootTime},下次关机时间(当天)：${boxConfig.shutDownTime}", true)
    // Applies the configured schedule first, so it stays in effect on days listed in runWeek.
    A40SMTDManager.setBoot(boxConfig.shutDownTime, boxConfig.bootTime)
    // runWeek is read as comma-separated integers; a non-numeric entry makes toInt throw, and
    // nothing here catches it.
    val split =
        boxConfig.runWeek.split(",").map {
            it.toInt()
        }
    val calendar = Calendar.getInstance()
    val week = calendar.get(Calendar.DAY_OF_WEEK)
    // Maps Calendar's Sunday=1..Saturday=7 to Monday=1..Sunday=7; Wednesday (4) becomes 3 and
    // Sunday (1) becomes 7.
    val dayOfWeek = if (week == Calendar.SUNDAY) {
        7
    } else {
        week - 1
    }
    if (!split.contains(dayOfWeek)) {
        // On a day not in runWeek, setBoot is called again with a shutdown five minutes from now,
        // such as 14:58 becoming 15:03, while the boot time stays the same.
        lifecycleScope.launch(Dispatchers.Default) {
            calendar.add(Calendar.MINUTE, 5)
            val timeCloseDate = TimeUtils.getSafeDateFormat("HH:mm").format(calendar.time)
            val bootTime = boxConfig.bootTime
            A40SMTDManager.setBoot(timeCloseDate, bootTime)
            sendLog("【自动关机】软件运行时间不在指定范围内(日期) 准备关机,设置五分钟以后关机 关机时间:${timeCloseDate},开机时间:第二天$bootTime", true)
        }
    }
}

/**
 * 时间戳对指定时间格式化
 */
fun formatTime(timeInMillis: Long): String {
    // 创建一个 Date 对象
    val date = Date(timeInMillis)
    // 获取一个表示当前时间的 Calendar 实例
    val calendar = Calendar.getInstance()
    // 将 Date 对象转换为 Calendar 对象
    calendar.time = date

    // Builds a new formatter on each call, using the default locale and time zone.
    val formatter = SimpleDateFormat("yyyy年MM月dd日 HH时mm分ss秒")
    return formatter.format(calendar.time)

}

/***
 * 请求接口获取配置文件信息
 */
fun MyService.getConfig() {
    //开启协程的写法
    lifecycleScope.launch(Dispatchers.IO) {
        // When offline, no request is made; the notification shows bound only if the cached config
        // has a non-empty schoolId.
        if (!NetworkUtils.isAvailable()) {
            val schoolId = BoxApplication.boxConfig.schoolId
            notificationInitSus(!StringUtils.isEmpty(schoolId))
            return@launch
        }
        try {
            val result = Get<ResultBean<BoxConfig>>(ApiConstants.API_GET_CONFIG) {
                param("sn", DeviceUtils.getUniqueDeviceId())
            }.await()
            // A response with null data does nothing: no save, no initConfig and no notification.
            result.data?.let { config ->
                SPUtils.getInstance().put(BoxApplication.configKey, config.toJson())
                BoxApplication.boxConfig = config
                isGetConfig = true
                // Runs on the IO coroutine, so the volume and power schedule are applied off the
                // main thread.
                initConfig()
                sendLog("【开机初始化】配置文件下发 ${config.toJson()}", true)
                notificationInitSus(true)
            }
        } catch (e: Exception) {
            notificationInitSus(false)
            Timber.e("软件启动初始化==获取配置文件失败,原因:异常了${ThrowableUtils.getFullStackTrace(e)}")
        }
    }
}

fun MyService.notificationInitSus(sus: Boolean) {
    lifecycleScope.launch(Dispatchers.Main) {
        // The fixed id 111 makes each call replace the previous bound-status notification.
        NotificationUtils.notify(111) {
            it.setSmallIcon(R.drawable.logo)
                .setContentText("是否绑定:${if (sus) "是" else "否"}")
        }
    }
}

/***
 * 检测是不是最后安装的软件
 */
fun MyService.checkLastApp() {
    //开启协程的写法
    lifecycleScope.launch(Dispatchers.IO) {
        if (!NetworkUtils.isAvailable()) {
            return@launch
        }
        try {
            // The response is not used; only a failure leaves a trace, in Timber.
            Get<ResultBean<String>>(ApiConstants.API_GET_CHECK_VERSION) {
                param("sn", DeviceUtils.getUniqueDeviceId())
                param("version", AppUtils.getAppVersionName())
            }.await()
        } catch (e: Exception) {
            Timber.e("软件启动初始化==检测最新app版本,原因:异常了${ThrowableUtils.getFullStackTrace(e)}")
        }
    }
}

/**
 * 对外发送log接口，本地总会打印
 * @param isState true是状态发送的log,false为普通log
 * @param msg 发送的信息
 */
fun MyService.sendLog(msg: String, isState: Boolean = false) {
    Timber.e(msg)
    // Every message goes to Timber, but it is uploaded only when logging is enabled globally or
    // isState is true.
    if (!BoxApplication.logEnable && !isState) {
        return
    }
    lifecycleScope.launch(Dispatchers.IO) {
        try {
            Post<ResultBean<String>>(ApiConstants.API_BOX_UP_LOG) {
                param("sn", DeviceUtils.getUniqueDeviceId())
                param("log", msg)
            }.await()
        } catch (e: Exception) {
            Timber.e("异常==发送日志:${ThrowableUtils.getFullStackTrace(e)}")
        }
    }
}
