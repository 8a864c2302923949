/*
 * Holds the player's name, rating, optional avatar and key, converts them to and from JSON, and
 * keeps the player's own copy in private preferences. On load, defaults are filled in and a key is
 * created if none exists.
 */
package com.example.chessapp.account

import android.content.Context
import org.json.JSONObject
import java.util.UUID

data class PlayerProfile(val name: String, val elo: Int, val avatarBase64: String?, val key: String) {
    /**
     * A null avatar leaves no avatar entry. fromJson reads a missing or empty avatar back as null
     * and a missing elo as 1200.
     */
    fun toJson(): JSONObject = JSONObject().put("name", name).put("elo", elo).put("avatar", avatarBase64).put("key", key)

    companion object {
        fun fromJson(o: JSONObject) = PlayerProfile(o.getString("name"), o.optInt("elo", 1200),
            o.optString("avatar").ifEmpty { null }, o.getString("key"))
    }
}

// The player's own profile; the key is made once and tells friends it is still this player.
class ProfileStore(context: Context) {
    private val prefs = context.getSharedPreferences("profile", Context.MODE_PRIVATE)

    fun load(): PlayerProfile {
        val key = prefs.getString("key", null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString("key", it).apply() }
        // These defaults apply while nothing has been saved: name Player, elo 1200 and no avatar.
        return PlayerProfile(prefs.getString("name", "Player")!!, prefs.getInt("elo", 1200), prefs.getString("avatar", null), key)
    }

    fun save(p: PlayerProfile) {
        prefs.edit().putString("name", p.name).putInt("elo", p.elo).putString("avatar", p.avatarBase64)
            .putString("key", p.key).apply()
    }
}
