/*
 * Sends zone switching frames and wireless speaker broadcast frames over a serial port chosen by
 * BoxApplication.boxConfig.areaSerialPort. findChannel reduces a work channel to its position
 * 1..16 within a block of sixteen, and findChannelAdress gives that block's address.
 * createAnkeAreaCmd joins the two into a hex string, which ByteUtil turns into bytes. openArea and
 * closeArea write that frame, while wirelessRadio builds its own text frame, and areaEnable and
 * areaType decide which of these acts. Each send opens the port, writes once and closes it.
 */
package com.oblenix.box.service

import com.oblenix.box.application.BoxApplication
import com.oblenix.serialport.ByteUtil
import com.oblenix.serialport.SerialPort
import java.io.File
import timber.log.Timber

/**
 * 扩展功能管理
 * 分区设置
 * 无线音箱设置
 */
object ExpandFunManager {

    /**
     * Each holds the port opened for a single write and is reset to null once that port is closed.
     */
    private var cardSerialPort : SerialPort?= null
    private var wxSerialPort : SerialPort?= null
    /**
     * Values compared with boxConfig.areaType: openArea writes only for AREA_TYPE_ANKE and
     * wirelessRadio only for AREA_TYPE_WX, so for a given config at most one of them sends.
     */
    private const val AREA_TYPE_ANKE = 1    //使用安科分区
    private const val AREA_TYPE_WX = 2//使用无线音箱
    /**
     * 开启分区
     * @param workChannel     当前通道
     */
    fun openArea(workChannel: Int) {
        // Channel 0 means there is nothing to open, so nothing is sent or logged.
        if (workChannel == 0) {
            return
        }
        val boxConfig = BoxApplication.boxConfig
        Timber.e("分区设置==配置==${if(boxConfig.areaEnable) "开" else "关"},设置串口${boxConfig.areaSerialPort} ,当前通道:$workChannel")
        if (!boxConfig.areaEnable) {
            Timber.e("分区设置==结束==分区功能未打开")
            return;
        }
        val areaCmd = createAnkeAreaCmd(workChannel)
        val path = "/dev/ttyS${boxConfig.areaSerialPort}"
        // The frame and path are already built here, but they are dropped when the wireless
        // speaker type is configured.
        if (boxConfig.areaType != AREA_TYPE_ANKE) {
            Timber.e("分区设置==结束==使用无线音箱播放")
            return
        }
        Timber.e("分区设置==打开通道==$workChannel")
        // also() stores the new port in cardSerialPort so that it can be closed after its output
        // stream; the port runs at 9600 baud.
        val outputStream = SerialPort(File(path), 9600, 0).also { cardSerialPort = it }.outputStream
        if (outputStream != null) {
            outputStream.write(areaCmd)
            outputStream.close()
            cardSerialPort?.close()
            cardSerialPort = null;
        }
    }

    /**
     * 关闭分区功能
     * @param workChannel   --- 播放节目的通道
     */
    fun closeArea(workChannel: Int) {
        // Unlike openArea, this sends without checking areaEnable, areaType or a zero channel.
        // Channel 0 falls to createAnkeAreaCmd's else branch, which gives block "00" and position
        // "10".
        val boxConfig = BoxApplication.boxConfig
        val areaCmd = createAnkeAreaCmd(workChannel,false)
        val path = "/dev/ttyS${boxConfig.areaSerialPort}"
        val outputStream = SerialPort(File(path), 9600, 0).also {
            cardSerialPort = it
        }.outputStream
        if (outputStream != null) {
            outputStream.write(areaCmd)
            outputStream.close()
            cardSerialPort?.close()
            cardSerialPort = null;
        }
    }

    /**
     * 组合安科命令
     */
    fun createAnkeAreaCmd(workChannel: Int, isOn: Boolean= true): ByteArray {
        // Example: channel 20 gives block "01" and position 4, so on yields "AA030104FF" and off
        // yields "AA030104FC" before hex conversion.
        val areaAdress = findChannelAdress(workChannel)
        // Positions 1..15 map to "01".."0F". The else branch covers 16 and every value findChannel
        // passes through unchanged (0, negatives, above 80), and all of these are sent as "10".
        return when (findChannel(workChannel)) {
            1    -> {
                //01通道具体开关
                    if (isOn) findChannel(adress = areaAdress, "01") else findCloseChannel(adress = areaAdress, "01")
            }
            2    -> {
                if(isOn) findChannel(adress = areaAdress, "02") else findCloseChannel(adress = areaAdress, "02")
            }
            3    -> {
                if(isOn) findChannel(adress = areaAdress, "03") else findCloseChannel(adress = areaAdress, "03")
            }
            4    -> {
                if(isOn) findChannel(adress = areaAdress, "04") else findCloseChannel(adress = areaAdress, "04")
            }

            5    -> {
                if(isOn) findChannel(adress = areaAdress, "05") else findCloseChannel(adress = areaAdress, "05")
            }

            6    -> {
                if(isOn) findChannel(adress = areaAdress, "06") else findCloseChannel(adress = areaAdress, "06")
            }

            7    -> {
                if(isOn) findChannel(adress = areaAdress, "07") else findCloseChannel(adress = areaAdress, "07")
            }

            8    -> {
                if(isOn) findChannel(adress = areaAdress, "08") else findCloseChannel(adress = areaAdress, "08")
            }

            9    -> {
                if(isOn) findChannel(adress = areaAdress, "09") else findCloseChannel(adress = areaAdress, "09")
            }

            10    -> {
                if(isOn) findChannel(adress = areaAdress, "0A") else findCloseChannel(adress = areaAdress, "0A")
            }

            11    -> {
                if(isOn) findChannel(adress = areaAdress, "0B") else findCloseChannel(adress = areaAdress, "0B")
            }

            12    -> {
                if(isOn) findChannel(adress = areaAdress, "0C") else findCloseChannel(adress = areaAdress, "0C")
            }

            13    -> {
                if(isOn) findChannel(adress = areaAdress, "0D") else findCloseChannel(adress = areaAdress, "0D")
            }

            14    -> {
                if(isOn) findChannel(adress = areaAdress, "0E") else findCloseChannel(adress = areaAdress, "0E")
            }

            15    -> {
                if(isOn) findChannel(adress = areaAdress, "0F") else findCloseChannel(adress = areaAdress, "0F")
            }
            else -> {
                if(isOn) findChannel(adress = areaAdress, "10") else findCloseChannel(adress = areaAdress, "10")
            }

        }
    }

    /**
     * 组合那科分区
     * @param workChannel 当前通道
     * @return 分区命令
     */
    fun createPxAreaCmd(workChannel: Int): ByteArray {
        var areaCmd: ByteArray
        // Only the position within the block is used here, so channels 5, 21 and 37 all set
        // groupC[0] to 0x10.
        val adress = findChannel(workChannel)
        //1-4组分区A 5-8组分区C 其余分区D
        when (adress) {
            1    -> {
                groupA[0] = 0x01
            }

            2    -> {
                groupA[0] = 0x02
            }

            3    -> {
                groupA[0] = 0x04
            }

            4    -> {
                groupA[0] = 0x08
            }

            5    -> {
                groupC[0] = 0x10
            }

            6    -> {
                groupC[0] = 0x20
            }

            7    -> {
                groupC[0] = 0x40
            }

            8    -> {
                groupC[0] = 0x80.toByte()
            }

            9    -> {
                groupD[1] = 0x01
            }

            10    -> {
                groupD[1] = 0x02
            }

            11    -> {
                groupD[1] = 0x04
            }

            else -> {
                // Reached for 12..16 and any other value, all of which set the same groupD byte.
                groupD[1] = 0x08
            }

        }
        // Returns the shared groupA, groupC or groupD field itself, not a copy. A byte set by an
        // earlier call therefore stays in that array for later callers.
        if (adress in 1..4) {
            areaCmd = groupA
        } else if (adress in 5..8) {
            areaCmd = groupC
        } else {
            areaCmd = groupD
        }
        return areaCmd
    }


    /**
     * 具体开启指定通道分区
     * @param adress 物理分区地址
     * @param chnanel 通道
     * @return 通道指令
     */
    fun findChannel(adress: String, chnanel: String): ByteArray {
        // The hex text is "AA03" + block address + channel + "FF"; findCloseChannel builds the
        // same text but ends it with "FC". Callers pass both parts as two hex digits.
        val s = "AA03$adress$chnanel".plus("FF")
        val byteArray = ByteUtil.hexStr2bytes(s)
        return byteArray
    }

    /**
     * 具体关闭指定通道分区
     * @param adress 物理分区地址
     * @param chnanel 通道
     * @return 通道指令
     */
    fun findCloseChannel(adress: String, chnanel: String): ByteArray {
        val s = "AA03$adress$chnanel".plus("FC")
        val byteArray = ByteUtil.hexStr2bytes(s)
        return byteArray
    }


    /**
     * 无线音箱喊话
     */
    fun wirelessRadio(message:String, channel: Int) {
        val boxConfig = BoxApplication.boxConfig
        // Both areaEnable and areaType == AREA_TYPE_WX are required; otherwise the method logs and
        // returns before any port is opened.
        if (!boxConfig.areaEnable) {
            Timber.e("无线音箱设置==结束==分区功能未打开")
            return;
        }
        if (boxConfig.areaType != AREA_TYPE_WX) {
            Timber.e("无线音箱设置==结束==使用分区播放")
            return
        }

        // Kept in wxSerialPort so the port can be closed after the write below.
        wxSerialPort = SerialPort(File("/dev/ttyS${boxConfig.areaSerialPort}"), 9600, 0)

        val hexChannel = ByteUtil.decimal2fitHex(channel)
        // The "!" is appended before encoding, so it is counted in the length and covered by the
        // checksum.
        val hexMessage = ByteUtil.str2HexString("$message!")
        // Integer division: a 6-character hexMessage gives (5+1+6)/2 = 6, which is then passed to
        // decimal2fitHex.
        val msgSize = ByteUtil.decimal2fitHex((5+1+hexMessage.length)/2)
        // The checksum covers only the length, the fixed "010100" and the message hex; it does not
        // cover the "AA55AA" prefix or the channel.
        val bcc = ByteUtil.getBCC( "$msgSize"+"010100"+"${hexMessage}")
        Timber.e("无线音箱设置==报读内容${message}, 命令:AA55AA$hexChannel${msgSize}010100$hexMessage$bcc")
        // The frame order is "AA55AA", channel, length, "010100", message, checksum, and the same
        // string is logged above.
        val bytes = ByteUtil.hexStr2bytes("AA55AA$hexChannel${msgSize}010100$hexMessage$bcc")
        val outputStream = wxSerialPort?.getOutputStream()
        if (outputStream != null) {
            outputStream.write(bytes)
            outputStream.close()
            wxSerialPort?.close()
            wxSerialPort = null
        }
    }


    /**
     * 逻辑分区
     */
    fun findChannel(channel: Int): Int {
        // Overloads findChannel(String, String), and Kotlin picks the overload by argument types.
        // Examples: 17 gives 1, 32 gives 16 and 80 gives 16. Values 1..16, 0, negatives and values
        // above 80 are returned unchanged.
        return when {
            channel in 17..32 -> {
                channel - 16
            }

            channel in 33..48 -> {
                channel - 32
            }

            channel in 49..64 -> {
                channel - 48
            }

            channel in 65..80 -> {
                channel - 64
            }

            else              -> {
                channel
            }
        }
    }

    /**
     * 物理分区(十六个通道，一个分区)
     */
    fun findChannelAdress(channel: Int): String {
        // Channels 1..16 and any value outside 17..80 use block "00".
        return when (channel) {
            in 17..32 -> {
                "01"
            }

            in 33..48 -> {
                "02"
            }

            in 49..64 -> {
                "03"
            }

            in 65..80 -> {
                "04"
            }

            else      -> {
               "00"
            }
        }
    }

    //A分区
    val groupA = byteArrayOf(0x01, 0x00, 0x0D)
    //C分区
    val groupC = byteArrayOf(0x10, 0x00, 0x0D)
    //D分区
    val groupD = byteArrayOf(0x00, 0x01, 0x0D)
    //全开
    val groupAa = byteArrayOf(0x00, 0x00, 0x0D)
    //安科分区指令关闭所有
    val AREA_ANKE_CLOSE = ByteUtil.hexStr2bytes("AA0300FC")
}
