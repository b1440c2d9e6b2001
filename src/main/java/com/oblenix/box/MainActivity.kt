package com.oblenix.box

import android.Manifest
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import com.oblenix.box.service.MyService
import com.blankj.utilcode.util.ServiceUtils
import pub.devrel.easypermissions.EasyPermissions

class MainActivity : ComponentActivity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // The service is started before any permission check, so it runs whether or not permissions
    // are granted.
    ServiceUtils.startService(MyService::class.java)
    checkPermissions()
    Toast.makeText(this, "软件运行成功", Toast.LENGTH_SHORT).show()
    // The activity shows no UI; it closes at once without waiting for the permission dialog's
    // result.
    finish()
  }

  private fun checkPermissions(): Boolean {
    // True only if every listed permission is held; the request below asks for a smaller set.
    val hasPermissions: Boolean = EasyPermissions.hasPermissions(
      this,
      Manifest.permission.READ_PHONE_STATE,
      Manifest.permission.ACCESS_NETWORK_STATE,
      Manifest.permission.INTERNET,
      Manifest.permission.ACCESS_WIFI_STATE,
      Manifest.permission.CAMERA,
      Manifest.permission.WRITE_EXTERNAL_STORAGE,
      Manifest.permission.READ_EXTERNAL_STORAGE,
      Manifest.permission.RECEIVE_BOOT_COMPLETED,
      Manifest.permission.BLUETOOTH,
      Manifest.permission.BLUETOOTH_ADMIN,
      Manifest.permission.ACCESS_NETWORK_STATE,
      "android.permission.READ_LOGS",
      "android.permission.MOUNT_UNMOUNT_FILESYSTEMS",
      "android.permission.WRITE_SETTINGS"
    )

    if (!hasPermissions) //true 有权限 false 没有权限
    // 没有权限，申请权限，就是调起系统的权限申请弹框
    {
      EasyPermissions.requestPermissions(
        this,
        "需要相机，读写内存卡权限",  // 可以去String.xml文件定义
        100,
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.CAMERA,
        Manifest.permission.READ_PHONE_STATE,
        "android.permission.WRITE_SETTINGS"
      )
    }

    return hasPermissions
  }


}
