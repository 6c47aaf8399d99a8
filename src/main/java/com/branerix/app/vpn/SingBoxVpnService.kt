/*
 * Runs the tunnel. START_VPN, from VpnBridge or the tile, takes the config that VpnBridge left in
 * pendingConfig or, where there is none (the process was restarted, or the tile started it), the
 * one VpnConfigStore kept, goes foreground, builds the VPN interface and hands its descriptor with
 * the config to the sing-box core. While connected, a tick on the main looper pushes the traffic
 * since the tunnel came up once a second and counts idle minutes. STOP_VPN tears the tunnel down.
 * Status and traffic go to the sinks that VpnBridge sets when the Dart side listens.
 */
package com.branerix.app.vpn

import android.content.Intent
import android.net.TrafficStats
import android.net.VpnService
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.branerix.app.R
import io.flutter.plugin.common.EventChannel
import singbox.SingBoxCore

class SingBoxVpnService : VpnService() {
    private val handler = Handler(Looper.getMainLooper())
    private val core = SingBoxCore()
    private var tun: ParcelFileDescriptor? = null
    private var idleMinutes = 0
    private var idleThresholdBytes = 0L
    private var rxBase = 0L
    private var txBase = 0L
    private var seconds = 0
    /** Bytes moved up to the last full minute, so each minute's own traffic is the difference. */
    private var minuteMark = 0L
    private var idleRun = 0

    private val tick = object : Runnable {
        override fun run() {
            val rx = TrafficStats.getUidRxBytes(applicationInfo.uid) - rxBase
            val tx = TrafficStats.getUidTxBytes(applicationInfo.uid) - txBase
            trafficSink?.success(mapOf("rx_bytes" to rx, "tx_bytes" to tx))
            if (++seconds % 60 == 0 && idleMinutes > 0) {
                // Both directions together; a busy minute starts the count again.
                idleRun = if (rx + tx - minuteMark < idleThresholdBytes) idleRun + 1 else 0
                minuteMark = rx + tx
                if (idleRun >= idleMinutes) {
                    VpnConfigStore.saveStopReason(this@SingBoxVpnService, STOP_REASON_IDLE)
                    stopTunnel(false)
                    return
                }
            }
            handler.postDelayed(this, 1000)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent is the system restarting a sticky service, which starts from the kept config.
        if (intent?.action == ACTION_STOP) {
            stopTunnel(intent.getBooleanExtra("user_initiated", false))
        } else {
            startTunnel()
        }
        return START_STICKY
    }

    private fun startTunnel() {
        // startForegroundService requires this soon, whatever happens next.
        NotificationManagerCompat.from(this).createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW)
                .setName(getString(R.string.app_name)).build()
        )
        startForeground(
            NOTIFICATION_ID,
            NotificationCompat.Builder(this, CHANNEL_ID).setSmallIcon(R.drawable.ic_qs_logo)
                .setContentTitle(getString(R.string.vpn_tile_label)).setOngoing(true).build()
        )
        val pending = pendingConfig
        pendingConfig = null
        val config = pending ?: VpnConfigStore.getConfig(this)
        idleMinutes = if (pending != null) pendingIdleMinutes else VpnConfigStore.getIdleMinutes(this)
        idleThresholdBytes =
            if (pending != null) pendingIdleThresholdBytes else VpnConfigStore.getIdleThresholdPerMinute(this)
        if (config == null) {
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            return
        }
        // A tunnel that is already up gives way to the new one.
        teardown()
        VpnConfigStore.clearStopReason(this)
        setStatus("connecting")
        try {
            val descriptor = Builder().setSession(getString(R.string.app_name))
                .addAddress(TUN_ADDRESS, 30).addRoute("0.0.0.0", 0).establish()
                ?: throw IllegalStateException("VPN interface was not established")
            tun = descriptor
            core.start(config, descriptor.fd)
        } catch (e: Exception) {
            VpnConfigStore.saveStopReason(this, e.message ?: e.toString())
            stopTunnel(false)
            return
        }
        rxBase = TrafficStats.getUidRxBytes(applicationInfo.uid)
        txBase = TrafficStats.getUidTxBytes(applicationInfo.uid)
        seconds = 0
        minuteMark = 0L
        idleRun = 0
        setStatus("connected")
        handler.postDelayed(tick, 1000)
    }

    private fun teardown() {
        handler.removeCallbacks(tick)
        core.stop()
        tun?.close()
        tun = null
    }

    private fun stopTunnel(userInitiated: Boolean) {
        teardown()
        setStatus("disconnected", userInitiated)
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /** Pushes the map that VpnBridge's getStatus answers, where a kept stop reason marks the stop. */
    private fun setStatus(status: String, userInitiated: Boolean = false) {
        currentStatus = status
        val reason = if (status == "disconnected") VpnConfigStore.getStopReason(this) else null
        statusSink?.success(
            if (reason != null) {
                mapOf("status" to status, "user_initiated" to true, "error" to reason)
            } else {
                mapOf("status" to status, "user_initiated" to userInitiated)
            }
        )
    }

    companion object {
        const val ACTION_START = "com.branerix.app.START_VPN"
        const val ACTION_STOP = "com.branerix.app.STOP_VPN"
        const val STOP_REASON_IDLE = "idle_timeout"
        private const val CHANNEL_ID = "vpn_status"
        private const val NOTIFICATION_ID = 1
        private const val TUN_ADDRESS = "172.19.0.1"

        var statusSink: EventChannel.EventSink? = null
        var trafficSink: EventChannel.EventSink? = null
        var pendingConfig: String? = null
        var pendingIdleMinutes = 0
        var pendingIdleThresholdBytes = VpnConfigStore.DEFAULT_IDLE_THRESHOLD_PER_MINUTE
        var currentStatus = "disconnected"
    }
}
