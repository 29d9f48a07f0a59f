package com.valbelio.paperbark.android.core

data class AppConfig(
  val demoAllowed: Boolean,
  val appleSignIn: Boolean,
  val relayAppKey: String,
  val relayBaseUrl: String,
  val accountBaseUrl: String = "https://accounts.example"
) {
  /**
   * Must be assigned before the first read, or the read throws
   * UninitializedPropertyAccessException.
   */
  companion object { lateinit var current: AppConfig }
}
