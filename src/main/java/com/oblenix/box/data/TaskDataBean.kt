/*
 * A command name paired with its payload, both empty by default.
 */
package com.oblenix.box.data

data class TaskDataBean(
  val cmd: String = "",
  val data: String = ""
)
