/*
 * Builds paths under an "anke" folder in external storage for files downloaded from a URL.
 */
package com.oblenix.box.utils

import android.os.Environment
import com.blankj.utilcode.util.FileUtils
import java.io.File
import timber.log.Timber

/**
 * Description:  文件路径常量
 */
object DataConstants {

    private val FILE_PATH = (Environment.getExternalStorageDirectory().absolutePath
            + File.separator + "anke")


    fun getApkPath(url: String): String {
        return checkFilePath(url, "apk")
    }


    /**
     * 创建并返回默认文件夹下的文件路径
     *
     * @param path 文件夹名
     * @return 文件路径
     */
    private fun checkFilePath(url: String, path: String): String {
        val fileName = getUrlFileName(url)
        val filePath = "$FILE_PATH/$path/$fileName"
        // Creates the folder and an empty file before returning the path.
        val dirExists = FileUtils.createOrExistsDir("$FILE_PATH/$path")
            Timber.d("当前软件名称${dirExists}")
        FileUtils.createOrExistsFile(filePath)
        return filePath
    }

    /**
     * 读取url后缀文件名称
     *
     * @param url str apk下载路径
     * @return 返回 字符串名称
     */
    private fun getUrlFileName(url: String): String {
        // Only "/" splits, so "a/b/app.apk" gives "app.apk" and any query text stays in the name.
        val spliteArr = url.split("/")
        return spliteArr[spliteArr.size - 1]
    }
}
