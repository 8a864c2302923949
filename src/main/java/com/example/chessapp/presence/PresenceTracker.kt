/*
 * Stores the last address, transport flag, time seen and optional location for each player name as
 * a JSON string in private preferences, and reads it back as a Presence.
 */
package com.example.chessapp.presence

import android.content.Context
import org.json.JSONObject

data class Presence(val name: String, val address: String, val bluetooth: Boolean, val seenAt: Long, val location: String?)

// Where each player was seen last, so a friend can be invited again.
class PresenceTracker(context: Context) {
    private val prefs = context.getSharedPreferences("presence", Context.MODE_PRIVATE)

    /**
     * Leaving out location keeps the previously stored one, which is read when the call is made.
     * An explicit null stores no location.
     */
    fun update(name: String, address: String, bluetooth: Boolean, location: String? = get(name)?.location) {
        val o = JSONObject().put("address", address).put("bluetooth", bluetooth)
            .put("seenAt", System.currentTimeMillis()).put("location", location)
        prefs.edit().putString(name, o.toString()).apply()
    }

    fun get(name: String): Presence? = prefs.getString(name, null)?.let { JSONObject(it) }?.let {
        Presence(name, it.getString("address"), it.getBoolean("bluetooth"), it.getLong("seenAt"), it.optString("location").ifEmpty { null })
    }
}
