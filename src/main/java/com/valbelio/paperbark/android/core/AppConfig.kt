/*
 * Describes the app's settings and reads them from Android resources, where a paperbark.<name>
 * system property can replace any single value. Other code, such as diagnostics setup, reads the
 * loaded instance from current. So the result of load must be assigned there before that code
 * runs.
 */
package com.valbelio.paperbark.android.core

import android.content.Context
import com.valbelio.paperbark.android.ui.R
import com.valbelio.paperbark.diagnostics.Diagnostics
import com.valbelio.paperbark.updates.AppUpdatePolicy

data class AppConfig(
  val demoAllowed: Boolean,
  val appleSignIn: Boolean,
  val relayAppKey: String,
  val relayBaseUrl: String,
  val accountBaseUrl: String = "https://accounts.example",
  val updatePolicyUrl: String = AppUpdatePolicy.POLICY_URL,
  val diagnosticsUrl: String = Diagnostics.URL,
) {
  companion object {
    /**
     * Reading this before it is assigned throws UninitializedPropertyAccessException.
     */
    lateinit var current: AppConfig

    /** The app's settings (res/values/config.xml); the system property paperbark.<name> overrides one on a host run. */
    fun load(context: Context): AppConfig {
      val resources = context.resources
      fun text(name: String, id: Int) = System.getProperty("paperbark.$name") ?: resources.getString(id)
      // If the property is set to anything other than "true" (ignoring case), such as "yes", the
      // result is false rather than the resource value.
      fun flag(name: String, id: Int) = System.getProperty("paperbark.$name")?.toBoolean() ?: resources.getBoolean(id)
      return AppConfig(
        demoAllowed = flag("demo_allowed", R.bool.demo_allowed),
        appleSignIn = flag("apple_sign_in", R.bool.apple_sign_in),
        relayAppKey = text("relay_app_key", R.string.relay_app_key),
        relayBaseUrl = text("relay_base_url", R.string.relay_base_url),
        accountBaseUrl = text("account_base_url", R.string.account_base_url),
        updatePolicyUrl = text("update_policy_url", R.string.update_policy_url),
        diagnosticsUrl = text("diagnostics_url", R.string.diagnostics_url),
      )
    }
  }
}
