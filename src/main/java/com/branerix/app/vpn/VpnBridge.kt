/*
 * Connects the Dart VPN screen to SingBoxVpnService through one method channel for commands and
 * two event channels for status and traffic. Starting a tunnel takes two steps. First,
 * onMethodCall saves the Dart result and the start parameters and asks MainActivity for VPN
 * consent. Then MainActivity calls onVpnPermissionGranted or onVpnPermissionDenied, which answers
 * pendingResult and, for a start, launches the service. Event sinks go into static fields on
 * SingBoxVpnService so the service can push updates itself, while stop and status calls need no
 * consent and reply at once.
 */
package com.branerix.app.vpn

import android.app.StatusBarManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Icon
import android.os.Build
import android.provider.Settings
import android.util.Log
import com.branerix.app.MainActivity
import com.branerix.app.R
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.UUID

class VpnBridge(
    private val activity: MainActivity,
    messenger: BinaryMessenger
) : MethodChannel.MethodCallHandler {

    private val methodChannel = MethodChannel(messenger, "com.branerix.app/vpn")
    private val statusChannel = EventChannel(messenger, "com.branerix.app/vpn_status")
    private val trafficChannel = EventChannel(messenger, "com.branerix.app/vpn_traffic")

    /**
     * Holds the Dart result of the call that caused a VPN consent request until one of the
     * permission callbacks answers it and clears it.
     */
    private var pendingResult: MethodChannel.Result? = null

    init {
        methodChannel.setMethodCallHandler(this)

        statusChannel.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, eventSink: EventChannel.EventSink?) {
                // The service writes to this sink directly, and a current snapshot is sent at once
                // so a new listener does not wait for the next change.
                SingBoxVpnService.statusSink = eventSink
                eventSink?.success(statusSnapshot(activity))
            }
            override fun onCancel(arguments: Any?) {
                // Cleared on cancel so the service stops sending to a listener that is gone.
                SingBoxVpnService.statusSink = null
            }
        })

        trafficChannel.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, eventSink: EventChannel.EventSink?) {
                // Unlike the status stream, no first value is sent here, so traffic events come
                // only from the service.
                SingBoxVpnService.trafficSink = eventSink
            }
            override fun onCancel(arguments: Any?) {
                SingBoxVpnService.trafficSink = null
            }
        })
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "startVpn" -> {
                val config = call.argument<String>("config")
                // A missing config is a channel error, but an empty string gets through here, and
                // VpnConfigStore.saveConfig then skips saving it.
                if (config == null) {
                    result.error("INVALID_CONFIG", "Config is required", null)
                    return
                }

                val idleMinutes = call.argument<Int>("idleMinutes") ?: 0
                // Any Number from Dart is accepted through toLong. A missing or non-positive value
                // falls back to the default, so both 0 and -5 give 102400 bytes.
                val rawThreshold = call.argument<Number>("idleThresholdBytes")?.toLong() ?: 0L
                val idleThreshold =
                    if (rawThreshold > 0L) rawThreshold else VpnConfigStore.DEFAULT_IDLE_THRESHOLD_PER_MINUTE

                // Сохраняем параметры ДО запроса разрешения: если разрешение уже выдано,
                // onActivityResult не вызывается и старт идёт сразу.
                pendingResult = result
                // The start parameters go to the service through static fields, because
                // startVpnService sends only an action and no extras.
                SingBoxVpnService.pendingConfig = config
                SingBoxVpnService.pendingIdleMinutes = idleMinutes
                SingBoxVpnService.pendingIdleThresholdBytes = idleThreshold
                VpnConfigStore.saveConfig(activity, config, idleMinutes, idleThreshold)

                // With prepareOnly false, granted consent starts the service and answers true, and
                // denial answers VPN_PERMISSION_DENIED.
                activity.requestVpnPermission(false)
            }

            "stopVpn" -> {
                // Defaults to false when Dart leaves the flag out, and the value reaches the
                // service as an intent extra.
                val userInitiated = call.argument<Boolean>("userInitiated") ?: false
                stopVpnService(userInitiated)
                // Answers true once the stop intent is sent, not once the tunnel has actually
                // stopped.
                result.success(true)
            }

            "getStatus" -> {
                result.success(statusSnapshot(activity))
            }

            "ensureVpnPermission", "hasVpnPermission" -> {
                // The has* form only checks. The ensure* form may show the system dialog and then
                // answers true or false through pendingResult, never an error.
                val checkOnly = call.method == "hasVpnPermission"
                if (checkOnly) {
                    result.success(activity.hasVpnPermission())
                } else {
                    if (activity.hasVpnPermission()) {
                        result.success(true)
                    } else {
                        pendingResult = result
                        activity.requestVpnPermission(true)
                    }
                }
            }

            "ensureNotificationPermission", "hasNotificationPermission" -> {
                val checkOnly = call.method == "hasNotificationPermission"
                if (checkOnly) {
                    result.success(activity.hasNotificationPermission())
                } else {
                    // The activity answers the result itself, either at once or after the
                    // permission dialog closes.
                    activity.requestNotificationPermissionIfNeeded(result)
                }
            }

            "getHwidInfo" -> result.success(getHwidInfo())

            // Запрос добавления плитки QS (переключатель в панели быстрых
            // настроек) — системный диалог «добавить на панель?».
            "requestAddQsTile" -> requestAddQsTile(result)

            else -> result.notImplemented()
        }
    }

    /** Идентификаторы устройства для HWID-привязки. */
    private fun getHwidInfo(): Map<String, String> {
        // If the setting is null or blank, a random UUID is used instead, and it is not stored, so
        // each such call gives a different hwid.
        var androidId: String? = Settings.Secure.getString(activity.contentResolver, Settings.Secure.ANDROID_ID)
        if (androidId.isNullOrBlank()) {
            androidId = UUID.randomUUID().toString()
        }
        return mapOf(
            "hwid" to androidId,
            "deviceOs" to "android",
            "osVersion" to Build.VERSION.RELEASE,
            "deviceModel" to Build.MODEL,
            "appVersion" to getAppVersion(),
        )
    }

    private fun getAppVersion(): String {
        return try {
            // A null versionName or any lookup failure gives "1.0.0".
            activity.packageManager.getPackageInfo(activity.packageName, 0).versionName ?: "1.0.0"
        } catch (_: Exception) {
            "1.0.0"
        }
    }

    /** Запрашивает добавление плитки QS на панель быстрых настроек. API 33+. */
    private fun requestAddQsTile(result: MethodChannel.Result) {
        // requestAddTileService exists from API 33, so older devices get false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            result.success(false)
            return
        }
        try {
            val manager = activity.getSystemService(StatusBarManager::class.java)
            val component = ComponentName(activity, VpnTileService::class.java)
            val label = activity.getString(R.string.vpn_tile_label)
            val icon = Icon.createWithResource(activity, R.drawable.ic_qs_logo)
            // The Dart result is answered only inside this callback, which runs on the main
            // executor, so the call stays open until the system dialog closes.
            manager.requestAddTileService(
                component,
                label,
                icon,
                activity.mainExecutor
            ) { code ->
                // TILE_ADDED / TILE_ALREADY_ADDED — считаем успехом.
                result.success(
                    code == StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ADDED ||
                        code == StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ALREADY_ADDED
                )
            }
        } catch (t: Throwable) {
            // Any exception while building or sending the request is logged and reported to Dart
            // as false.
            Log.w("VpnBridge", "requestAddQsTile failed", t)
            result.success(false)
        }
    }

    private fun statusSnapshot(context: Context): Any {
        // The stored stop reason is read only when the status is "disconnected", which then gives
        // status, user_initiated true and error set to that reason; any other status gives
        // user_initiated false and no error.
        val status = SingBoxVpnService.currentStatus
        val stopReason = if (status == "disconnected") VpnConfigStore.getStopReason(context) else null
        return if (stopReason != null) {
            mapOf(
                "status" to status,
                // Сохранённая причина остановки передаётся в error с флагом user_initiated.
                "user_initiated" to true,
                "error" to stopReason
            )
        } else {
            mapOf(
                "status" to status,
                "user_initiated" to false
            )
        }
    }

    private fun startVpnService() {
        val intent = Intent(activity, SingBoxVpnService::class.java).apply {
            action = SingBoxVpnService.ACTION_START
        }
        // From API 26 a service started this way has to go through startForegroundService, after
        // which the platform expects it to call startForeground soon.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            activity.startForegroundService(intent)
        } else {
            activity.startService(intent)
        }
    }

    private fun stopVpnService(userInitiated: Boolean) {
        val intent = Intent(activity, SingBoxVpnService::class.java).apply {
            action = SingBoxVpnService.ACTION_STOP
            putExtra("user_initiated", userInitiated)
        }
        // Stopping goes through startService with the STOP action, so the service handles its own
        // shutdown.
        activity.startService(intent)
    }

    fun onVpnPermissionGranted(prepareOnly: Boolean = false) {
        // A consent-only caller gets true and nothing is started, while a start caller has the
        // service launched before true is returned.
        if (prepareOnly) {
            pendingResult?.success(true)
            pendingResult = null
        } else {
            startVpnService()
            pendingResult?.success(true)
            pendingResult = null
        }
    }

    fun onVpnPermissionDenied(prepareOnly: Boolean = false) {
        // Denial is a plain false for consent-only calls but a VPN_PERMISSION_DENIED error for
        // startVpn.
        if (prepareOnly) {
            pendingResult?.success(false)
            pendingResult = null
        } else {
            pendingResult?.error("VPN_PERMISSION_DENIED", "VPN permission was denied by user", null)
            pendingResult = null
        }
    }
}
