/*
 * The jobs of PROJECT.md, each run through MainActivity as the app joins it, with the start's Host
 * as the Dart side and the system; a test compares what the Host prints for its lines.
 */
package com.branerix.app

import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Each test gets a fresh Host from launch, which resets the service's static state and relaunches
 * MainActivity.
 */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val printed = ArrayList<String>()
    private lateinit var host: Host

    @Before
    fun launch() {
        host = Host { printed += it }
    }

    /** Runs the lines and gives what they printed, without the echoed input. */
    private fun run(vararg lines: String): List<String> {
        // Cleared first, so each assertion sees only what its own lines printed.
        printed.clear()
        lines.forEach(host::run)
        return printed.filterNot { it.startsWith("> ") }
    }

    /**
     * Starts the tunnel and allows consent, discarding the output; CONFIG's config value is "{}",
     * a JSON object the core accepts.
     */
    private fun connect(arguments: String = CONFIG) = run("$VPN startVpn $arguments", "allow")

    @Test
    fun startVpnAsksConsentThenStartsTheService() {
        // The reply to startVpn waits for the consent answer, so only the dialog prints.
        assertEquals(listOf("dialog VPN consent"), run("$VPN startVpn $CONFIG"))
        // Allow sends the reply first, then the system side delivers the start.
        assertEquals(listOf("$V startVpn -> true", "service $START"), run("allow"))
        assertEquals(listOf("$V getStatus -> {status=connected, user_initiated=false}"), run("$VPN getStatus"))
    }

    @Test
    fun startVpnFailsWithoutConfigOrConsent() {
        // An empty argument object carries no config, so the call fails before any dialog.
        assertEquals(listOf("$V startVpn -> error INVALID_CONFIG: Config is required"), run("$VPN startVpn {}"))
        assertEquals("$V startVpn -> error VPN_PERMISSION_DENIED: VPN permission was denied by user", run("$VPN startVpn $CONFIG", "deny").last())
    }

    @Test
    fun tunnelPushesStatusAndTrafficUntilStopped() {
        // Counters are zero when the tunnel comes up, so after "traffic 3000 700" the first tick,
        // one second on, pushes exactly those bytes. The stop carries userInitiated and no stop
        // reason is kept, so the last event has no error.
        assertEquals(
            listOf(
                "event $V_STATUS: {status=disconnected, user_initiated=false}",
                "dialog VPN consent",
                "$V startVpn -> true",
                "service $START",
                "event $V_STATUS: {status=connecting, user_initiated=false}",
                "event $V_STATUS: {status=connected, user_initiated=false}",
                "event $V_TRAFFIC: {rx_bytes=3000, tx_bytes=700}",
                "$V stopVpn -> true",
                "service com.branerix.app.STOP_VPN",
                "event $V_STATUS: {status=disconnected, user_initiated=true}",
            ),
            run(
                "listen $V_STATUS", "listen $V_TRAFFIC", "$VPN startVpn $CONFIG", "allow",
                "traffic 3000 700", "wait 1", "$VPN stopVpn {\"userInitiated\": true}",
            )
        )
    }

    @Test
    fun idleMinutesAfterABusyOneDisconnectAndKeepTheReason() {
        // Worked trace with a threshold of 1000 and two idle minutes. At 60 s the minute moved 900
        // + 100 = 1000 bytes, which is not below the threshold, so it counts as busy. The minutes
        // ending at 120 s and 180 s move nothing, so the idle run reaches 2 at the 180th tick.
        connect("{\"config\": \"{}\", \"idleMinutes\": 2, \"idleThresholdBytes\": 1000}")
        run("listen $V_STATUS")
        // 179 seconds stop one tick short of the disconnect; traffic events go unheard because
        // only status is listened to.
        assertEquals(emptyList<String>(), run("traffic 900 100", "wait 179"))
        // A kept stop reason makes the status report user_initiated true, with the reason as
        // error.
        assertEquals(listOf("event $V_STATUS: {status=disconnected, user_initiated=true, error=idle_timeout}"), run("wait 1"))
    }

    @Test
    fun refusedConfigEndsDisconnectedWithItsReason() {
        // "[1]" is a JSON array, which the core refuses; the exception's message becomes the stop
        // reason that getStatus then shows.
        connect("{\"config\": \"[1]\"}")
        assertEquals(
            listOf("$V getStatus -> {status=disconnected, user_initiated=true, error=config is not a JSON object}"),
            run("$VPN getStatus")
        )
    }

    @Test
    fun vpnPermissionIsCheckedAndAskedFor() {
        // Deny leaves consent ungiven, so the second ensure asks again; after allow, prepare has
        // nothing to ask and hasVpnPermission turns true.
        assertEquals(
            listOf(
                "$V hasVpnPermission -> false", "dialog VPN consent", "$V ensureVpnPermission -> false",
                "dialog VPN consent", "$V ensureVpnPermission -> true", "$V hasVpnPermission -> true",
            ),
            run("$VPN hasVpnPermission", "$VPN ensureVpnPermission", "deny", "$VPN ensureVpnPermission", "allow", "$VPN hasVpnPermission")
        )
    }

    @Test
    fun notificationPermissionIsCheckedAndAskedFor() {
        assertEquals(
            listOf(
                "$V hasNotificationPermission -> false", "dialog permission android.permission.POST_NOTIFICATIONS",
                "$V ensureNotificationPermission -> true", "$V hasNotificationPermission -> true",
            ),
            run("$VPN hasNotificationPermission", "$VPN ensureNotificationPermission", "allow", "$VPN hasNotificationPermission")
        )
    }

    @Test
    fun deviceAndAppInfo() {
        // The hwid is the ANDROID_ID that Host sets; the other fields come from the build and the
        // Robolectric device.
        assertEquals(
            listOf(
                "$V getHwidInfo -> {hwid=5f3a9c0e1b2d4a67, deviceOs=android, osVersion=15, deviceModel=robolectric, appVersion=1.0.3}",
                "startvpn/device getAndroidId -> 5f3a9c0e1b2d4a67",
                "startvpn/app_info getVersionInfo -> {versionCode=4, versionName=1.0.3}",
            ),
            run("$VPN getHwidInfo", "call startvpn/device getAndroidId", "call startvpn/app_info getVersionInfo")
        )
    }

    @Test
    fun requestAddQsTileAnswersWhatTheDialogSays() {
        // The label is read from the app's resources; allow answers TILE_ADDED, which the call
        // reports as true.
        assertEquals(
            listOf("dialog add tile Branerix VPN", "$V requestAddQsTile -> true"),
            run("$VPN requestAddQsTile", "allow")
        )
    }

    @Test
    fun tileOpensTheAppThenTogglesTheTunnel() {
        // With no consent and no kept config, a tap opens the app; its intent has no data, hence
        // the trailing space.
        assertEquals(listOf("activity com.branerix.app.MainActivity ", "tile inactive Branerix VPN"), run("tile"))
        connect()
        // The tunnel is connected, so the tap stops it and the tile reads inactive.
        assertEquals("tile inactive Branerix VPN", run("tile").last())
        // Consent is kept and VpnConfigStore now holds a config, so the next tap starts the
        // service and the tile turns active.
        assertEquals(listOf("service $START", "tile active Branerix VPN"), run("tile").filterNot { it.startsWith("event") })
    }

    @Test
    fun installApkThroughTheFileProvider() {
        // The allow answers the settings screen. The file written under files is offered through
        // the file provider as a content URI, and a path to a file never written returns false.
        val install = "call startvpn/app_install"
        assertEquals(
            listOf(
                "startvpn/app_install canRequestInstalls -> false",
                "startvpn/app_install openInstallPermissionSettings -> true",
                "activity android.settings.MANAGE_UNKNOWN_APP_SOURCES package:com.branerix.app",
                "startvpn/app_install canRequestInstalls -> true",
                "startvpn/app_install installApk -> true",
                "activity android.intent.action.VIEW content://com.branerix.app.fileprovider/files/update.apk",
                "startvpn/app_install installApk -> false",
            ),
            run(
                "$install canRequestInstalls", "$install openInstallPermissionSettings", "allow", "$install canRequestInstalls",
                "file {files}/update.apk", "$install installApk {\"path\": \"{files}/update.apk\"}",
                "$install installApk {\"path\": \"{cache}/missing.apk\"}",
            )
        )
    }

    private companion object {
        const val V = "com.branerix.app/vpn"
        const val VPN = "call $V"
        const val V_STATUS = "com.branerix.app/vpn_status"
        const val V_TRAFFIC = "com.branerix.app/vpn_traffic"
        const val START = "com.branerix.app.START_VPN"
        const val CONFIG = "{\"config\": \"{}\"}"
    }
}
