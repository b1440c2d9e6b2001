/*
 * Device settings whose defaults apply until BoxApplication finds saved JSON in shared preferences
 * and parses it with Gson.
 */
package com.oblenix.box.data

data class BoxConfig(

  val name: String = "",
  val schoolId: String = "",
  val version: String = "1.0",
  val soundVolume: Int = 80,
  val speed: Float = 1F,
  val bootTime: String = "06:00",
  val shutDownTime: String = "19:00",
  val runWeek: String = "1,2,3,4,5",
  val areaEnable: Boolean = false,
  val areaType: Int = 1,
  val areaSerialPort: Int = 1,
  val areaBaudrate: Int = 9600,
  val upSpeakLog: Boolean = false,
  

  )
