/*
 * Wraps one TextToSpeech engine for spoken announcements. init creates the engine, and its init
 * listener sets isSpeakReady. speak waits for that flag and queues the text with the request
 * serialized to JSON as the utterance ID. The progress listener parses that ID back and opens the
 * speaker zone for its channel on start. On done or error it clears isSpeakNow, adds the
 * time-stamped request to speakLogList and closes the zone.
 */
package com.oblenix.box.utils

import android.content.Context
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import com.oblenix.box.application.BoxApplication
import com.oblenix.box.data.TaskVoiceMsgDataBean
import com.oblenix.box.service.ExpandFunManager
import com.oblenix.box.utils.ext.toJson
import com.blankj.utilcode.util.TimeUtils
import com.google.gson.Gson
import java.util.Locale
import timber.log.Timber

/**
 * 语音播报工具类
 */
object TTSManager {

    private var tts: TextToSpeech? = null
    private var isSpeakReady = false
    /**
     * Ready only when init reports SUCCESS and the engine field is already assigned.
     */
    private val ttsListener = TextToSpeech.OnInitListener {
        if (it == TextToSpeech.SUCCESS && tts != null) {
            isSpeakReady = true
        }
    }
    var speakLogList = ArrayList<TaskVoiceMsgDataBean>()
    /**
     * 判断是否正在播报文字
     */
    var isSpeakNow = false
    private val ttsProgressListener = object: UtteranceProgressListener() {
        // The utterance ID is the JSON written by speak, so the channel can be recovered here.
        override fun onStart(utteranceId: String) {
            //解析utteranceId为task信息
            val taskVoiceMsgDataBean =
                Gson().fromJson(utteranceId, TaskVoiceMsgDataBean::class.java)
            isSpeakNow = true
            ExpandFunManager.openArea(taskVoiceMsgDataBean.channel)
            Timber.e("报读开始了")
        }

        override fun onError(utteranceId: String) {
            Timber.e("报读出错了")
            isSpeakNow = false
            //解析utteranceId为task信息
            val taskVoiceMsgDataBean =
                Gson().fromJson(utteranceId, TaskVoiceMsgDataBean::class.java)
            // The result is the current time followed by ==error; the done branch uses ==done.
            taskVoiceMsgDataBean.speakResult = "${TimeUtils.getNowString()}==error"
            putSpeakLogList(taskVoiceMsgDataBean)
            ExpandFunManager.closeArea(taskVoiceMsgDataBean.channel)
        }

        override fun onDone(utteranceId: String) {
            Timber.e("报读结束了")
            isSpeakNow = false
            //解析utteranceId为task信息
            val taskVoiceMsgDataBean =
                Gson().fromJson(utteranceId, TaskVoiceMsgDataBean::class.java)
            taskVoiceMsgDataBean.speakResult = "${TimeUtils.getNowString()}==done"
            putSpeakLogList(taskVoiceMsgDataBean)
            ExpandFunManager.closeArea(taskVoiceMsgDataBean.channel)
        }

    }

    /**
     * application中初始化播报引擎
     */
    fun init(application: Context) {
        Timber.e("tts开始初始化语音报读")
        tts = TextToSpeech(application, ttsListener).apply {
            setSpeechRate(1f)
            setLanguage(Locale.CHINA)
            setOnUtteranceProgressListener(ttsProgressListener)
        }
    }

    /**
     * 播报内容
     * @param speakData 报读内容
     */
    fun speak(speakData: TaskVoiceMsgDataBean) {
        //格式校验
        val speakText = speakData.speakText.replace("[r]", "")
        // Blocks the calling thread, polling every 50 ms, until the init listener marks the engine
        // ready.
        while (!isSpeakReady) {
            Thread.sleep(50)
        }
        val boxConfig = BoxApplication.boxConfig
        // The rate is read again from config on every call; QUEUE_ADD appends, so earlier queued
        // texts still play first.
        tts?.setSpeechRate(boxConfig.speed)
        val speed = boxConfig.speed
        Timber.e("刷卡流程-----语音播报===内容:[$speakText], 报读速度:[$speed]")
        //json字符串作为播报id
        tts?.speak(speakText, TextToSpeech.QUEUE_ADD, null, speakData.toJson())
    }

    /**
     * 记录已经播报完毕的内容，用于页面显示
     */
    fun putSpeakLogList (speakData: TaskVoiceMsgDataBean) {
        Timber.e("putSpeakLogList==记录报读完毕的数据${speakData.speakResult}")
        speakLogList.add(speakData)
        // Once the list passes 5000 entries it is emptied entirely, so the 5001st add leaves it
        // empty.
        if (speakLogList.size > 5000) {
            speakLogList.clear()
        }
    }

    /**
     * 销毁tts
     */
    fun destroy() {
        tts?.stop()
        tts?.shutdown()
        Timber.e("tts结束语音报读")
    }

}
