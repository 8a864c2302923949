/*
 * Keeps the last puzzle id in preferences. Until init runs, reads return 1 and writes are dropped.
 */
package com.example.chessapp.stats

import android.content.Context
import android.content.SharedPreferences

object Stats {
    private var prefs: SharedPreferences? = null

    fun init(context: Context) {
        prefs = context.applicationContext.getSharedPreferences("stats", Context.MODE_PRIVATE)
    }

    fun lastPuzzleId(): Int = prefs?.getInt("last_puzzle", 1) ?: 1

    fun setLastPuzzleId(id: Int) {
        prefs?.edit()?.putInt("last_puzzle", id)?.apply()
    }
}
