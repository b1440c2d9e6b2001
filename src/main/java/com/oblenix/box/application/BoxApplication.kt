/*
 * Keeps process-wide state in the companion object and, on start, sets up logging, crash reporting
 * tagged with the device id, the saved configuration and networking, in that order.
 */
package com.oblenix.box.application

import android.app.Application
import com.oblenix.box.data.BoxConfig
import com.oblenix.box.utils.ext.initLogger
import com.oblenix.box.utils.network.NetManager
import com.blankj.utilcode.util.DeviceUtils
import com.blankj.utilcode.util.SPUtils
import com.google.gson.Gson
import com.tencent.bugly.crashreport.CrashReport
import kotlin.reflect.KProperty
import timber.log.Timber

class BoxApplication : Application() {

  companion object {

    lateinit var instance: BoxApplication

    /**
     * Lets callers write `by BoxApplication` to read instance, which throws if read before the
     * application is constructed.
     */
    operator fun getValue(ref: Any?, property: KProperty<*>): BoxApplication {
      return instance
    }

    var logEnable: Boolean = false

    var boxConfig: BoxConfig = BoxConfig()

    val configKey = "config"
  }

  init {
    instance = this
  }

  override fun onCreate() {
    super.onCreate()
    initLogger()
    initBugly()
    initConfig()
    NetManager.init()
  }

  private fun initBugly() {
    CrashReport.initCrashReport(this, "YOUR_BUGLY_APP_ID", false)
    Timber.e("设备id" + DeviceUtils.getUniqueDeviceId())
    CrashReport.setDeviceId(this, DeviceUtils.getUniqueDeviceId())
    CrashReport.setUserId(DeviceUtils.getUniqueDeviceId())
  }

  private fun initConfig() {
    val config = SPUtils.getInstance().getString(configKey)
    // A blank stored value keeps the default BoxConfig; otherwise the parsed JSON replaces it
    // entirely.
    if (config.isNotBlank()) {
      boxConfig = Gson().fromJson(config, BoxConfig::class.java)
    }
  }

}
