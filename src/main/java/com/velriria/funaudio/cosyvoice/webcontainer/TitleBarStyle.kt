package com.velriria.funaudio.cosyvoice.webcontainer

/** Title bar styles a page may set, by their wire value. */
enum class TitleBarStyle(val value: String) {
  LIGHT("light"),
  DARK("dark"),
  TRANSPARENT("transparent"),
}
