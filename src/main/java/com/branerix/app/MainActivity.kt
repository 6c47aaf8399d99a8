/*
 * Hosts the Flutter UI and runs the Android permission and system-intent flows that the Dart side
 * reaches over method channels. configureFlutterEngine creates a VpnBridge for the VPN channels
 * and registers three small channels whose handlers live in the companion object. VPN consent goes
 * from requestVpnPermission to the system dialog, then to onActivityResult, then to a VpnBridge
 * callback, and vpnPrepareOnly carries the caller's mode across that round trip. Notification
 * consent holds the Dart result in notificationResult until onRequestPermissionsResult answers it.
 */
package com.branerix.app

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.branerix.app.vpn.VpnBridge
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File

class MainActivity : FlutterActivity() {
    /**
     * Set in configureFlutterEngine, and both VPN permission callbacks call into it, so the engine
     * must be configured before any of them runs.
     */
    private lateinit var vpnBridge: VpnBridge
    /**
     * Dart result waiting on the notification permission dialog, answered and cleared in
     * onRequestPermissionsResult.
     */
    private var notificationResult: MethodChannel.Result? = null
    /**
     * Records whether the pending VPN request only wants consent (true) or should also start the
     * service (false), because onActivityResult gets no such flag back from the system.
     */
    private var vpnPrepareOnly = false

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // Passing this activity lets the bridge call the permission methods below when Dart asks
        // for them.
        vpnBridge = VpnBridge(this, flutterEngine.dartExecutor.binaryMessenger)
        // Device — Android ID.
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, DEVICE_CHANNEL)
            .setMethodCallHandler { call, result -> androidIdCall(this, call, result) }
        // App info — native versionCode/versionName.
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, APP_INFO_CHANNEL)
            .setMethodCallHandler { call, result -> versionInfoCall(this, call, result) }
        // Скачанный APK — установка через ACTION_VIEW и настройки разрешения на установку.
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, APP_INSTALL_CHANNEL)
            .setMethodCallHandler { call, result -> appInstallCall(this, call, result) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == NOTIFICATION_PERMISSION_REQUEST) {
            // Only one permission is requested, so index 0 holds its outcome, and an empty array
            // from an interrupted request counts as denied.
            val granted = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
            notificationResult?.success(granted)
            // Cleared so a later callback cannot answer the same Dart result a second time.
            notificationResult = null
        }
    }

    fun requestNotificationPermissionIfNeeded(result: MethodChannel.Result?) {
        // Below API 33 POST_NOTIFICATIONS is not a runtime permission, so the answer is true with
        // no dialog.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            result?.success(true)
            return
        }
        if (hasNotificationPermission()) {
            result?.success(true)
            return
        }
        // Stored before the request because the answer arrives later, in
        // onRequestPermissionsResult.
        notificationResult = result
        ActivityCompat.requestPermissions(
            this,
            arrayOf(Manifest.permission.POST_NOTIFICATIONS),
            NOTIFICATION_PERMISSION_REQUEST
        )
    }

    fun hasNotificationPermission(): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true
        return ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
    }

    fun requestVpnPermission(prepareOnly: Boolean = false) {
        // Set before prepare so onActivityResult can read it if the system dialog has to be shown.
        vpnPrepareOnly = prepareOnly
        // prepare returns a consent intent when this app is not yet the approved VPN app, and null
        // when it already is.
        val intent = VpnService.prepare(this)
        if (intent != null) {
            startActivityForResult(intent, VPN_PERMISSION_REQUEST)
        } else {
            // No dialog means onActivityResult will not run, so the flag is reset here and the
            // bridge is told at once.
            vpnPrepareOnly = false
            vpnBridge.onVpnPermissionGranted(prepareOnly)
        }
    }

    fun hasVpnPermission(): Boolean {
        // Uses the same rule as requestVpnPermission, where null means already approved, but never
        // shows a dialog.
        return VpnService.prepare(this) == null
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == VPN_PERMISSION_REQUEST) {
            // The flag is copied and reset before dispatch so it cannot carry over into the next
            // request.
            val prepareOnly = vpnPrepareOnly
            vpnPrepareOnly = false
            // Any result other than RESULT_OK, including the user backing out of the dialog, is
            // treated as denial.
            if (resultCode == Activity.RESULT_OK) {
                vpnBridge.onVpnPermissionGranted(prepareOnly)
            } else {
                vpnBridge.onVpnPermissionDenied(prepareOnly)
            }
        }
    }

    companion object {
        /**
         * These request codes tell the two asynchronous callbacks apart, so they only have to
         * differ from each other.
         */
        const val VPN_PERMISSION_REQUEST = 1001
        const val NOTIFICATION_PERMISSION_REQUEST = 1002
        const val DEVICE_CHANNEL = "startvpn/device"
        const val APP_INFO_CHANNEL = "startvpn/app_info"
        const val APP_INSTALL_CHANNEL = "startvpn/app_install"

        private fun androidIdCall(activity: MainActivity, call: MethodCall, result: MethodChannel.Result) {
            when (call.method) {
                "getAndroidId" -> {
                    // Any failure reading the setting gives null, which reaches Dart as a null id
                    // rather than as a channel error.
                    val id = try {
                        Settings.Secure.getString(activity.applicationContext.contentResolver, Settings.Secure.ANDROID_ID)
                    } catch (_: Throwable) {
                        null
                    }
                    result.success(id)
                }
                else -> result.notImplemented()
            }
        }

        private fun versionInfoCall(activity: MainActivity, call: MethodCall, result: MethodChannel.Result) {
            when (call.method) {
                "getVersionInfo" -> {
                    val info = activity.packageManager.getPackageInfo(activity.packageName, 0)
                    // longVersionCode exists from API 28, and older devices widen the int
                    // versionCode, so Dart always gets a Long; for example, versionCode 42 arrives
                    // as 42L.
                    val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        info.longVersionCode
                    } else {
                        @Suppress("DEPRECATION")
                        info.versionCode.toLong()
                    }
                    // A missing versionName is sent as an empty string, so both map values are
                    // always non-null.
                    result.success(
                        mapOf(
                            "versionCode" to versionCode,
                            "versionName" to (info.versionName ?: ""),
                        )
                    )
                }
                else -> result.notImplemented()
            }
        }

        private fun appInstallCall(activity: MainActivity, call: MethodCall, result: MethodChannel.Result) {
            when (call.method) {
                "canRequestInstalls" -> {
                    // Before API 26 there is no per-app install permission, so installs are
                    // reported as allowed.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        result.success(true)
                    } else {
                        result.success(activity.packageManager.canRequestPackageInstalls())
                    }
                }
                "openInstallPermissionSettings" -> {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        result.success(false)
                    } else {
                        try {
                            // The package: URI opens this app's own entry in the unknown-sources
                            // settings screen.
                            val intent = Intent(
                                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:${activity.packageName}")
                            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            activity.startActivity(intent)
                            // True only means the settings screen opened, not that the permission
                            // was granted, so Dart has to check again with canRequestInstalls.
                            result.success(true)
                        } catch (_: ActivityNotFoundException) {
                            result.success(false)
                        }
                    }
                }
                "installApk" -> {
                    val path = call.argument<String>("path")
                    val file = path?.let { File(it) }
                    // A missing path argument or a file that does not exist gives false rather
                    // than an error.
                    if (file == null || !file.exists()) {
                        result.success(false)
                    } else {
                        try {
                            // The authority is built from the package name, so it has to match the
                            // FileProvider declared for this app.
                            val uri = FileProvider.getUriForFile(
                                activity,
                                "${activity.packageName}.fileprovider",
                                file
                            )
                            // The content URI together with FLAG_GRANT_READ_URI_PERMISSION lets
                            // the system installer read the APK without access to the file path.
                            val intent = Intent(Intent.ACTION_VIEW)
                                .setDataAndType(uri, "application/vnd.android.package-archive")
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            activity.startActivity(intent)
                            result.success(true)
                        } catch (_: ActivityNotFoundException) {
                            result.success(false)
                        } catch (_: SecurityException) {
                            result.success(false)
                        }
                    }
                }
                else -> result.notImplemented()
            }
        }
    }
}
