/*
 * Text to speak on a channel; only speakResult can change later.
 */
package com.oblenix.box.data

data class TaskVoiceMsgDataBean(
  val id: String,
  val channel: Int = 0,
  val speakText: String = "",
  var speakResult: String = ""
)
