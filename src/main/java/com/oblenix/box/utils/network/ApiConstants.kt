/*
 * Holds the box service's base address, which NetManager also uses, and its endpoint URLs, each
 * formed at compile time by appending a path to API_BASE.
 */
package com.oblenix.box.utils.network

object ApiConstants {

    const val API_BASE = "https://api.box-service.example"

    const val API_GET_CHANGE_VERSION = "${API_BASE}/tmn-box/change-version"
    const val API_GET_CHECK_VERSION = "${API_BASE}/tmn-box/check-last-app"
    const val API_GET_CONFIG = "${API_BASE}/tmn-box/config"
    const val API_BOX_UP_LOG = "${API_BASE}/tmn-box/up-log"
    const val API_BOX_UP_SPEAK_LOG = "${API_BASE}/tmn-box/up-speak-log"
    const val API_HEART = "${API_BASE}/tmn-box/heart"
    const val API_GET_SPEECH_LIST = "${API_BASE}/speech/speech-list"
}
