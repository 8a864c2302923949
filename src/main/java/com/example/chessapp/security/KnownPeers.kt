package com.example.chessapp.security

import android.content.Context
import com.example.chessapp.account.PlayerProfile
import org.json.JSONObject

enum class Trust { TRUSTED, UNVERIFIED, UNTRUSTED }

// Players met before: name → their key and last profile.
class KnownPeers(context: Context) {
    private val prefs = context.getSharedPreferences("known_peers", Context.MODE_PRIVATE)

    fun get(name: String): PlayerProfile? = prefs.getString(name, null)?.let { PlayerProfile.fromJson(JSONObject(it)) }

    // Unknown name → unverified; the same key → trusted; another key → someone else uses the name.
    fun check(name: String, key: String): Trust {
        // Names are matched exactly.
        val known = get(name) ?: return Trust.UNVERIFIED
        return if (known.key == key) Trust.TRUSTED else Trust.UNTRUSTED
    }

    // An impersonator never replaces the key first seen for a name.
    fun remember(p: PlayerProfile) {
        // An unknown or trusted name stores the new profile, refreshing elo and avatar; a
        // different key is ignored.
        if (check(p.name, p.key) != Trust.UNTRUSTED) prefs.edit().putString(p.name, p.toJson().toString()).apply()
    }

    /**
     * Sorted by name.
     */
    fun all(): List<PlayerProfile> = prefs.all.keys.sorted().mapNotNull { get(it) }
}
