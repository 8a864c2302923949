package com.example.chessapp.settings

import android.content.Context

class SyncSettings(context: Context) {
    private val prefs = context.getSharedPreferences("sync", Context.MODE_PRIVATE)

    /**
     * Location sharing is off by default.
     */
    var shareLocation: Boolean
        get() = prefs.getBoolean("share_location", false)
        set(value) = prefs.edit().putBoolean("share_location", value).apply()

    // Where the mesh sends its beacons: the broadcast address, or one host.
    var meshAddress: String
        get() = prefs.getString("mesh_address", "255.255.255.255")!!
        set(value) = prefs.edit().putString("mesh_address", value).apply()
}
