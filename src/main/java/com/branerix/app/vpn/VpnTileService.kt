/*
 * Quick-settings tile that shows whether the tunnel is up and toggles it. A tap on an active tile
 * stops the tunnel; a tap on an inactive one starts it from the config VpnConfigStore kept when VPN
 * consent is already given, and otherwise opens the app, where the user connects.
 */
package com.branerix.app.vpn

import android.app.PendingIntent
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import androidx.core.content.ContextCompat
import com.branerix.app.MainActivity
import com.branerix.app.R

class VpnTileService : TileService() {
    override fun onStartListening() {
        super.onStartListening()
        updateTile()
    }

    override fun onClick() {
        super.onClick()
        val service = Intent(this, SingBoxVpnService::class.java)
        if (SingBoxVpnService.currentStatus == "connected") {
            startService(service.setAction(SingBoxVpnService.ACTION_STOP).putExtra("user_initiated", true))
        } else if (VpnService.prepare(this) == null && VpnConfigStore.getConfig(this) != null) {
            // ContextCompat falls back to startService below API 26, as VpnBridge does by hand.
            ContextCompat.startForegroundService(this, service.setAction(SingBoxVpnService.ACTION_START))
        } else {
            val app = Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // From API 34 a tile may only start an activity through a PendingIntent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startActivityAndCollapse(PendingIntent.getActivity(this, 0, app, PendingIntent.FLAG_IMMUTABLE))
            } else {
                @Suppress("DEPRECATION")
                startActivityAndCollapse(app)
            }
        }
        updateTile()
    }

    private fun updateTile() {
        val tile = qsTile ?: return
        tile.state = if (SingBoxVpnService.currentStatus == "connected") Tile.STATE_ACTIVE else Tile.STATE_INACTIVE
        tile.label = getString(R.string.vpn_tile_label)
        tile.updateTile()
    }
}
