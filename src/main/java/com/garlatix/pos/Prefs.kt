/*
 * Wraps the private garlatix_pos SharedPreferences in typed properties for the site URL, the print
 * mode and the network and Bluetooth printer settings. Each getter falls back to a default when
 * its key is absent. Each setter writes with apply, so a read in the same process sees the new
 * value at once while the disk write happens later.
 */
package com.garlatix.pos

import android.content.Context
import android.content.SharedPreferences

/** Small key/value store: printer config + the site URL. */
class Prefs(ctx: Context) {
    /**
     * applicationContext keeps this object from holding on to an Activity.
     */
    private val sp = ctx.applicationContext
        .getSharedPreferences("garlatix_pos", Context.MODE_PRIVATE)

    companion object {
        // PrintCoordinator treats any mode other than MODE_SYSTEM as a raw printer and shows an IP
        // target only for MODE_NETWORK.
        const val MODE_SYSTEM = "system"     // Android built-in print service
        const val MODE_BLUETOOTH = "bluetooth"
        const val MODE_NETWORK = "network"
    }

    var siteUrl: String
        get() = sp.getString("url", Config.DEFAULT_URL) ?: Config.DEFAULT_URL
        set(v) { sp.edit().putString("url", v).apply() }

    var mode: String
        get() = sp.getString("mode", MODE_SYSTEM) ?: MODE_SYSTEM
        set(v) { sp.edit().putString("mode", v).apply() }

    var ip: String
        get() = sp.getString("ip", "") ?: ""
        set(v) { sp.edit().putString("ip", v).apply() }

    var port: Int
        get() = sp.getInt("port", 9100)
        set(v) { sp.edit().putInt("port", v).apply() }

    var btAddress: String
        get() = sp.getString("bt_addr", "") ?: ""
        set(v) { sp.edit().putString("bt_addr", v).apply() }

    var btName: String
        get() = sp.getString("bt_name", "") ?: ""
        set(v) { sp.edit().putString("bt_name", v).apply() }

    /** Rasterized PDF width in printer dots. */
    var paperDots: Int
        get() = sp.getInt("paper_dots", 576)
        set(v) { sp.edit().putInt("paper_dots", v).apply() }
}
