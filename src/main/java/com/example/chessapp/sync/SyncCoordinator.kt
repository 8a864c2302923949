/*
 * Runs two coroutines in the given scope. One parses every mesh datagram as JSON and records
 * presence for beacons from trusted players; the other publishes this device's beacon every five
 * seconds. A malformed message or a failed publish is skipped, and both loops run until the scope
 * is cancelled.
 */
package com.example.chessapp.sync

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import com.example.chessapp.account.ProfileStore
import com.example.chessapp.mesh.MeshService
import com.example.chessapp.network.Transports
import com.example.chessapp.security.Trust
import com.example.chessapp.settings.SyncSettings
import com.example.chessapp.viewmodel.GameViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.Locale

// Publishes my beacon on the mesh and turns trusted friends' beacons into presence.
class SyncCoordinator(private val context: Context, private val viewModel: GameViewModel, private val scope: CoroutineScope) {
    private val lan = Transports.lan(context) // only asked for this device's address

    fun start() {
        scope.launch { MeshService.received.collect { runCatching { onBeacon(JSONObject(it)) } } }
        scope.launch {
            while (true) {
                runCatching { MeshService.publish(context, beacon().toString()) }
                delay(5000)
            }
        }
    }

    fun beacon(): JSONObject {
        // The profile is loaded for every beacon, so renames and rating changes appear in the next
        // one.
        val me = ProfileStore(context).load()
        val o = JSONObject().put("type", "beacon").put("name", me.name).put("key", me.key).put("elo", me.elo)
            .put("address", lan.localAddress())
        val granted = context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        if (SyncSettings(context).shareLocation && granted) {
            val lm = context.getSystemService(LocationManager::class.java)!!
            // Takes the newest last-known fix over all enabled providers and formats it with four
            // decimals using Locale.US, so the decimal separator is always a dot.
            val last = lm.getProviders(true).mapNotNull { lm.getLastKnownLocation(it) }.maxByOrNull { it.time }
            last?.let { o.put("location", "%.4f, %.4f".format(Locale.US, it.latitude, it.longitude)) }
        }
        return o
    }

    // The view model's peers and tracker are read here, as they may be set after this is built.
    private fun onBeacon(o: JSONObject) {
        val name = o.getString("name")
        // A missing name or key throws, and the runCatching in start absorbs it. If there is no
        // known-peers store, no sender counts as trusted.
        if (o.optString("type") != "beacon" || viewModel.knownPeers?.check(name, o.getString("key")) != Trust.TRUSTED) return
        viewModel.presenceTracker?.update(name, o.getString("address"), false, o.optString("location").ifEmpty { null })
    }
}
