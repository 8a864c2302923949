/*
 * Tracks networking health. NetworkLog keeps a bounded, time-stamped event log plus the last
 * disconnect reason as a flow. AppPermissions lists the runtime permissions needed by API level,
 * and NetworkRequirements combines permissions, Bluetooth, Wi-Fi and notification state into one
 * Status.
 */
package com.example.chessapp.network

import android.Manifest.permission.*
import android.annotation.SuppressLint
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.net.ConnectivityManager
import android.net.NetworkCapabilities.TRANSPORT_WIFI
import android.os.Build.VERSION.SDK_INT
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

enum class DisconnectReason(val userText: String) {
    NONE(""),
    CONNECT_FAILED("Could not connect to the other device."),
    PEER_CLOSED("The other player left."),
    IO_ERROR("The connection was lost."),
    NO_BLUETOOTH("This device has no Bluetooth."),
    PERMISSION("A permission is missing."),
}

/** Last 200 time-stamped network events (thread-safe) and the last failure reason. */
object NetworkLog {
    private val lines = ArrayDeque<String>()
    private val fmt = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)
    private val reason = MutableStateFlow(DisconnectReason.NONE)
    val lastReason: StateFlow<DisconnectReason> = reason

    /**
     * The formatter is used only inside this lock, so one shared SimpleDateFormat can serve all
     * threads. Once the log passes 200 lines, the oldest line is dropped.
     */
    fun log(text: String) = synchronized(lines) {
        lines.addLast("${fmt.format(Date())} $text")
        if (lines.size > 200) lines.removeFirst()
    }

    /**
     * The reason is set before it is logged, and it stays until clearReason or the next fail.
     */
    fun fail(r: DisconnectReason, detail: String? = null) { reason.value = r; log("$r ${detail.orEmpty()}") }
    fun clearReason() { reason.value = DisconnectReason.NONE }
    fun asText(): String = synchronized(lines) { lines.joinToString("\n") }
}

object AppPermissions {
    /**
     * This is a getter, so the array is rebuilt on each read: Bluetooth runtime permissions from
     * API 31, fine location always, and notifications from API 33.
     */
    val mesh: Array<String>
        get() = (if (SDK_INT >= 31) arrayOf(BLUETOOTH_CONNECT, BLUETOOTH_SCAN, BLUETOOTH_ADVERTISE) else arrayOf()) +
            ACCESS_FINE_LOCATION + (if (SDK_INT >= 33) arrayOf(POST_NOTIFICATIONS) else arrayOf())
    val location get() = arrayOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
}

object NetworkRequirements {
    data class Status(
        val permissionsGranted: Boolean, val bluetoothSupported: Boolean, val bluetoothOn: Boolean,
        val wifiConnected: Boolean, val notificationsGranted: Boolean, val onlineBlocked: Boolean,
    )

    @SuppressLint("MissingPermission")
    fun check(context: Context): Status {
        val perms = AppPermissions.mesh.all { ContextCompat.checkSelfPermission(context, it) == PERMISSION_GRANTED }
        val bt = context.getSystemService(BluetoothManager::class.java)?.adapter
        /**
         * Any exception, or a missing adapter, counts as Bluetooth being off.
         */
        val btOn = runCatching { bt?.isEnabled == true }.getOrDefault(false)
        val wifi = runCatching {
            val cm = context.getSystemService(ConnectivityManager::class.java)!!
            // If there is no active network or no capabilities, !! throws, and getOrDefault turns
            // that into false.
            cm.getNetworkCapabilities(cm.activeNetwork)!!.hasTransport(TRANSPORT_WIFI)
        }.getOrDefault(false)
        val notes = NotificationManagerCompat.from(context).areNotificationsEnabled()
        /**
         * onlineBlocked is true when any mesh permission is missing, or when Bluetooth is off and
         * Wi-Fi is not connected.
         */
        return Status(perms, bt != null, btOn, wifi, notes, !perms || (!btOn && !wifi))
    }
}
