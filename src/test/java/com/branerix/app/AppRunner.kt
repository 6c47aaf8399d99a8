/*
 * The start. Android is the host, and here that is Robolectric: AppRunner (run by JUnitCore, not
 * as a test) hands each line of the file named by -Dlines to a Host, which launches MainActivity
 * and plays the Dart side of its channels and the Android system's part around it, printing what
 * comes back. The shadows below stand in for what Robolectric lacks: the VPN interface from
 * VpnService.Builder, the add-tile dialog, a tile's start of an activity and per-uid traffic.
 */
package com.branerix.app

import android.app.Activity
import android.app.PendingIntent
import android.app.Service
import android.app.StatusBarManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Icon
import android.net.TrafficStats
import android.net.VpnService
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.Settings
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import com.branerix.app.vpn.SingBoxVpnService
import com.branerix.app.vpn.VpnTileService
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowTileService
import org.robolectric.shadows.ShadowVpnService
import java.io.File
import java.time.Duration
import java.util.IdentityHashMap
import java.util.concurrent.Executor
import java.util.function.Consumer

/**
 * Runs as a JUnit class. Its one test reads the file named by the lines system property and feeds
 * each line, in order, to a single Host that prints to standard output. State such as a connected
 * tunnel or a waiting dialog therefore carries from one line to the next.
 */
@RunWith(RobolectricTestRunner::class)
class AppRunner {
    @Test
    fun run() {
        val host = Host(::println)
        File(System.getProperty("lines")).forEachLine { host.run(it) }
    }
}

/**
 * Every printed line goes through out, with the echoed input first under a "> " prefix; AppTest
 * passes a collector here instead of println.
 */
class Host(private val out: (String) -> Unit) {
    private val app = RuntimeEnvironment.getApplication()
    private val activity: MainActivity
    /**
     * This is the messenger's own map, filled when configureFlutterEngine registered the channels.
     * A line finds its handler by channel name, and an unknown name makes getValue throw.
     */
    private val handlers: Map<String, Any>
    /**
     * Services the system side started, keyed by class name and kept while they run. A second
     * start intent therefore reaches the same instance with its fields intact.
     */
    private val services = LinkedHashMap<String, ServiceController<Service>>()
    /**
     * Built and created on the first tile line and then reused, so every tap works on the same
     * tile.
     */
    private val tile by lazy { Robolectric.buildService(VpnTileService::class.java).create().get() }
    /** Answers the dialog or screen that the app opened last, with true for allow. */
    private var answer: ((Boolean) -> Unit)? = null
    /**
     * Counts delivered starts; each onStartCommand gets the next value, starting from 1.
     */
    private var startId = 0

    init {
        // A new process: the service's static state as it loads, and no traffic yet.
        SingBoxVpnService.currentStatus = "disconnected"
        SingBoxVpnService.statusSink = null
        SingBoxVpnService.trafficSink = null
        SingBoxVpnService.pendingConfig = null
        ShadowUidTraffic.rx = 0L
        ShadowUidTraffic.tx = 0L
        // Cleared so that an add-tile request left by an earlier Host is not answered by this one.
        ShadowAddTileDialog.request = null
        // A fixed ANDROID_ID, so device-id replies print a known value.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5f3a9c0e1b2d4a67")
        // setup() drives the activity through onCreate, where the engine is made and the channels
        // are registered, so the handler map is full before any line runs.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        handlers = activity.flutterEngine!!.dartExecutor.binaryMessenger.handlers
    }

    /**
     * Placeholders become real paths before the echo. The split stops at four words so the
     * arguments keep their spaces: "call com.branerix.app/vpn startVpn {"config": "{}"}" gives
     * channel, method and the whole JSON object as the fourth word.
     */
    fun run(line: String) {
        val text = line.replace("{cache}", app.cacheDir.path).replace("{files}", app.filesDir.path)
        val word = text.trim().split(" ", limit = 4)
        out("> $text")
        try {
            // A call turns the fourth word's top-level JSON keys into a map, or passes null when
            // there is no fourth word. A listen line prints every event its sink gets. Allow and
            // deny take the pending answer and clear it first, so each answer runs once; if none
            // waits they print "nothing to answer". A wait line moves the main looper's clock on
            // by whole seconds, running the service's one-second tick on the way.
            when (word[0]) {
                "call" -> (handlers.getValue(word[1]) as MethodChannel.MethodCallHandler).onMethodCall(
                    MethodCall(word[2], word.getOrNull(3)?.let { JSONObject(it).run { keys().asSequence().associateWith(::get) } }),
                    Reply("${word[1]} ${word[2]}")
                )
                "listen" -> (handlers.getValue(word[1]) as EventChannel.StreamHandler).onListen(null) { out("event ${word[1]}: $it") }
                "cancel" -> (handlers.getValue(word[1]) as EventChannel.StreamHandler).onCancel(null)
                "file" -> File(word[1]).writeText("downloaded")
                "allow", "deny" -> answer.also { answer = null }?.invoke(word[0] == "allow") ?: out("nothing to answer")
                "wait" -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(word[1].toLong()))
                "traffic" -> {
                    // Added to running totals, since uid counters only grow; the service subtracts
                    // the totals it read when the tunnel came up.
                    ShadowUidTraffic.rx += word[1].toLong()
                    ShadowUidTraffic.tx += word[2].toLong()
                }
                "tile" -> {
                    // System UI: the panel shows the tile, the user taps it, the panel shows it again.
                    tile.onStartListening()
                    tile.onClick()
                    // Plays the start that the tap asked for before the panel looks again, so the
                    // tile shows the state the service set. A tap while connected delivers
                    // STOP_VPN, the status turns disconnected, and the tile reads inactive.
                    system()
                    tile.onStartListening()
                    out("tile ${if (tile.qsTile.state == Tile.STATE_ACTIVE) "active" else "inactive"} ${tile.qsTile.label}")
                }
                else -> if (text.isNotBlank() && !text.startsWith("#")) out("unknown line")
            }
            // After every handled line the system side plays what that line started; a line that
            // threw skips this and prints its failure instead.
            system()
        } catch (e: Exception) {
            // Any exception, such as an unknown channel name or bad JSON, is printed and the next
            // line still runs.
            out("failed: $e")
        }
    }

    /** The system's part: what the app started or asked for since the last look. */
    private fun system() {
        // Repeats while a pass delivered a service start, since a started service may post work or
        // start more; a pass that starts no service ends the look.
        do {
            // idle() runs only tasks already due and leaves the clock alone, so the tunnel's first
            // tick waits for a wait line.
            shadowOf(Looper.getMainLooper()).idle()
            // Request codes are matched by identity to the very Intent objects the app queue
            // returns, so equal intents started in different ways are not mixed up.
            val codes = IdentityHashMap<Intent, Int>()
            generateSequence { shadowOf(activity).nextStartedActivityForResult }.forEach { codes[it.intent] = it.requestCode }
            generateSequence { shadowOf(app).nextStartedActivity }.forEach { intent ->
                when (codes[intent]) {
                    // Allow makes later VpnService.prepare calls return null, so consent holds for
                    // the rest of this Host; either answer reaches the activity as its result.
                    // Deny leaves prepare as it was, so the next request asks again.
                    MainActivity.VPN_PERMISSION_REQUEST -> {
                        out("dialog VPN consent")
                        answer = { ok ->
                            if (ok) ShadowVpnService.setPrepareResult(null)
                            shadowOf(activity).receiveResult(intent, if (ok) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
                        }
                    }
                    MainActivity.NOTIFICATION_PERMISSION_REQUEST -> {
                        // On allow, the permissions of the last request are granted to the app so
                        // later checks pass, and all of them get the same grant result.
                        val request = shadowOf(activity).lastRequestedPermission
                        out("dialog permission ${request.requestedPermissions.joinToString()}")
                        answer = { ok ->
                            if (ok) shadowOf(app).grantPermissions(*request.requestedPermissions)
                            val grant = if (ok) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
                            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { grant })
                        }
                    }
                    else -> {
                        // Prints the action or, if there is none, the target class, then the data
                        // URI or nothing. The empty case leaves a trailing space, as in "activity
                        // com.branerix.app.MainActivity ".
                        out("activity ${intent.action ?: intent.component?.className} ${intent.data ?: ""}")
                        // Only the unknown-sources screen takes an answer, which sets whether the
                        // package manager lets the app request installs.
                        if (intent.action == Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES) {
                            answer = { shadowOf(app.packageManager).setCanRequestPackageInstalls(it) }
                        }
                    }
                }
            }
            // Taken and cleared so each add-tile request prints once; the answer calls the
            // callback directly, with no executor.
            ShadowAddTileDialog.request?.let { (label, callback) ->
                ShadowAddTileDialog.request = null
                out("dialog add tile $label")
                answer = { ok ->
                    callback.accept(if (ok) StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ADDED else StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_NOT_ADDED)
                }
            }
            var started = false
            // Each queued start is printed and handed to onStartCommand with flags 0, on the
            // existing controller for that class or on a newly created one.
            generateSequence { shadowOf(app).nextStartedService }.forEach { intent ->
                started = true
                out("service ${intent.action}")
                val name = intent.component!!.className
                @Suppress("UNCHECKED_CAST")
                val controller = services.getOrPut(name) { Robolectric.buildService(Class.forName(name) as Class<Service>).create() }
                controller.get().onStartCommand(intent, 0, ++startId)
            }
            // A service that stopped itself is destroyed and dropped, so its next start builds a
            // fresh instance with fresh fields.
            services.values.removeIf { shadowOf(it.get()).isStoppedBySelf.also { stopped -> if (stopped) it.destroy() } }
        } while (started)
    }

    /**
     * Prints "channel method -> result", with maps in their toString form such as
     * {status=connected, user_initiated=false}; errors print their code and message and drop the
     * details.
     */
    private inner class Reply(private val call: String) : MethodChannel.Result {
        override fun success(result: Any?) = out("$call -> $result")
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
            out("$call -> error $errorCode: $errorMessage")
        override fun notImplemented() = out("$call -> not implemented")
    }
}

/** The VPN interface: Robolectric's Builder cannot parse addresses and establishes nothing. */
@Implements(VpnService.Builder::class)
class ShadowVpnInterface {
    /**
     * The Builder being shadowed; the two setters return it so startTunnel's chain reaches
     * establish.
     */
    @RealObject
    lateinit var builder: VpnService.Builder

    /**
     * Accepts any address and prefix without checking them.
     */
    @Implementation
    fun addAddress(address: String, prefixLength: Int) = builder

    @Implementation
    fun addRoute(address: String, prefixLength: Int) = builder

    /**
     * Each call opens a new temp file read-write, giving a real descriptor whose fd the core gets
     * and which teardown can close.
     */
    @Implementation
    fun establish(): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File.createTempFile("tun", null), ParcelFileDescriptor.MODE_READ_WRITE)
}

/** This app's per-uid traffic counters, which the runner's `traffic` line moves. */
@Implements(TrafficStats::class)
class ShadowUidTraffic {
    /**
     * Static, like the TrafficStats methods they shadow, and shared by every uid, since the uid
     * argument is ignored.
     */
    companion object {
        var rx = 0L
        var tx = 0L

        /**
         * JvmStatic puts the method on the shadow class itself, where a static shadow method has
         * to be.
         */
        @JvmStatic
        @Implementation
        fun getUidRxBytes(uid: Int) = rx

        @JvmStatic
        @Implementation
        fun getUidTxBytes(uid: Int) = tx
    }
}

/** The add-tile dialog, which Robolectric never answers: the runner's `allow` or `deny` does. */
@Implements(StatusBarManager::class)
class ShadowAddTileDialog {
    /**
     * Keeps only the label and callback; the component, icon and executor are not used. A second
     * request made before system() looks replaces the first.
     */
    @Implementation
    fun requestAddTileService(component: ComponentName, label: CharSequence, icon: Icon, executor: Executor, callback: Consumer<Int>) {
        request = label to callback
    }

    companion object {
        var request: Pair<CharSequence, Consumer<Int>>? = null
    }
}

/** A tile's start of an activity through a PendingIntent, which Robolectric lacks. */
@Implements(TileService::class)
class ShadowTileLaunch : ShadowTileService() {
    /**
     * send() fires the activity intent through the app, so it lands in the started-activity queue
     * that system() prints.
     */
    @Implementation
    fun startActivityAndCollapse(pendingIntent: PendingIntent) = pendingIntent.send()
}
