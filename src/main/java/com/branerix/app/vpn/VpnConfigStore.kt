/*
 * Stores the last tunnel config, its idle settings and the last stop reason in one private
 * SharedPreferences file, so they outlive the process. Every accessor goes through the application
 * context, and writes use apply, which updates the in-memory values at once and writes to disk in
 * the background. A blank value counts as absent, both when saving the config and when reading the
 * config or the stop reason.
 */
package com.branerix.app.vpn

import android.content.Context

object VpnConfigStore {
    private const val PREFS = "vpn_native_prefs"
    private const val KEY_LAST_CONFIG = "last_singbox_config"
    private const val KEY_STOP_REASON = "last_stop_reason"
    private const val KEY_IDLE_MINUTES = "idle_timeout_minutes"
    private const val KEY_IDLE_THRESHOLD = "idle_threshold_per_minute_bytes"
    /**
     * 100 × 1024 = 102400 bytes per minute, used whenever no positive threshold is given.
     */
    const val DEFAULT_IDLE_THRESHOLD_PER_MINUTE = 100L * 1024L // 100 KB/min

    fun saveConfig(
        context: Context,
        config: String,
        idleMinutes: Int = 0,
        idleThresholdBytes: Long = DEFAULT_IDLE_THRESHOLD_PER_MINUTE
    ) {
        // A blank config leaves everything stored unchanged, including the earlier idle settings.
        if (config.isBlank()) return
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_LAST_CONFIG, config)
            .putInt(KEY_IDLE_MINUTES, idleMinutes)
            .putLong(
                KEY_IDLE_THRESHOLD,
                if (idleThresholdBytes > 0L) idleThresholdBytes else DEFAULT_IDLE_THRESHOLD_PER_MINUTE
            )
            .apply()
    }

    fun getIdleMinutes(context: Context): Int {
        // Returns 0 when nothing was ever saved and after clearConfig.
        return context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getInt(KEY_IDLE_MINUTES, 0)
    }

    fun getIdleThresholdPerMinute(context: Context): Long {
        return context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getLong(KEY_IDLE_THRESHOLD, DEFAULT_IDLE_THRESHOLD_PER_MINUTE)
    }

    fun saveStopReason(context: Context, reason: String) {
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_STOP_REASON, reason)
            .apply()
    }

    fun getStopReason(context: Context): String? {
        return context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_STOP_REASON, null)
            ?.takeIf { it.isNotBlank() }
    }

    fun clearStopReason(context: Context) {
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .remove(KEY_STOP_REASON)
            .apply()
    }

    fun getConfig(context: Context): String? {
        return context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_LAST_CONFIG, null)
            ?.takeIf { it.isNotBlank() }
    }

    fun clearConfig(context: Context) {
        // Removes the config and its idle settings but keeps the stop reason, which only
        // clearStopReason removes.
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .remove(KEY_LAST_CONFIG)
            .remove(KEY_IDLE_MINUTES)
            .remove(KEY_IDLE_THRESHOLD)
            .apply()
    }
}
