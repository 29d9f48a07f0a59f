/*
 * Keeps diagnostics consent on the device as two records that must agree: a boolean preference and
 * a marker file holding fixed text. enabled checks both. initialize hands that result to
 * Diagnostics, and setEnabled rewrites both while diagnostics are held off.
 */
package com.valbelio.paperbark.android.core

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import com.valbelio.paperbark.diagnostics.Diagnostics
import java.io.File
import java.io.FileOutputStream

/** Device-local, off-by-default consent for diagnostics. */
object DiagnosticsPreference {
  private const val CONTENT = "enabled-v1"
  private const val MARKER = "diagnostics-consent-v1"

  private fun preferences(context: Context): SharedPreferences =
    context.getSharedPreferences("paperbark.diagnostics", Context.MODE_PRIVATE)

  private fun marker(context: Context) = File(context.noBackupFilesDir, MARKER)

  /**
   * Consent counts only if the preference is true and the marker has exactly the expected length
   * and text. Checking the length first avoids reading an oversized file, and any error counts as
   * off.
   */
  fun enabled(context: Context): Boolean = try {
    val file = marker(context)
    preferences(context).getBoolean("enabled", false) && file.isFile && file.length() == CONTENT.length.toLong() &&
      file.readText() == CONTENT
  } catch (_: Throwable) {
    false
  }

  fun initialize(context: Context, version: String) {
    // Uses the leading digits of the release string, so "8.1.0" gives 8 and a release that starts
    // with a letter gives 0.
    val major = Build.VERSION.RELEASE.takeWhile(Char::isDigit).toIntOrNull() ?: 0
    // AppConfig.current must already be assigned.
    Diagnostics.configure("android", version, major, enabled(context), AppConfig.current.diagnosticsUrl)
  }

  /**
   * Turns diagnostics off before touching storage and turns them back on only after both the
   * marker file and the preference are durably written. Returns false if either cannot be stored.
   */
  fun setEnabled(context: Context, enabled: Boolean): Boolean {
    Diagnostics.setEnabled(false)
    return try {
      val defaults = preferences(context)
      val marker = marker(context)
      val partial = File(marker.parentFile, "$MARKER.part")
      // Both records are cleared before anything is written, so an interruption leaves consent
      // off.
      val cleared = defaults.edit().putBoolean("enabled", false).commit()
      // Both deletions are always attempted.
      val markerCleared = !marker.exists() || marker.delete()
      val partialCleared = !partial.exists() || partial.delete()
      if (!cleared || !markerCleared || !partialCleared) false else if (!enabled) true else try {
        // The text is written to a side file and synced before the rename, so the marker never
        // holds partial contents.
        FileOutputStream(partial).use {
          it.write(CONTENT.toByteArray())
          it.fd.sync()
        }
        check(partial.renameTo(marker))
        check(defaults.edit().putBoolean("enabled", true).commit())
        Diagnostics.setEnabled(true)
        true
      } catch (_: Exception) {
        // Rolls back to off, and Diagnostics stays disabled.
        marker.delete()
        defaults.edit().putBoolean("enabled", false).commit()
        false
      } finally {
        partial.delete()
      }
    } catch (_: Exception) {
      false
    }
  }
}
