/*
 * Runs as a low-importance foreground service that binds a broadcast-capable UDP socket on PORT. A
 * daemon thread reads incoming datagrams and emits their text into the shared received flow. The
 * socket lives in the companion, so publish can send on it from anywhere while the service runs,
 * and it finds null once onDestroy has closed it.
 */
package com.example.chessapp.mesh

import android.app.*
import android.content.Context
import android.content.Intent
import com.example.chessapp.R
import com.example.chessapp.settings.SyncSettings
import kotlinx.coroutines.flow.MutableSharedFlow
import java.net.*
import kotlin.concurrent.thread

// Keeps the mesh's UDP socket open in the foreground: sends what the app publishes, hands on what arrives.
class MeshService : Service() {
    override fun onBind(intent: Intent?) = null

    override fun onCreate() {
        super.onCreate()
        val title = getString(R.string.app_title)
        getSystemService(NotificationManager::class.java)!!
            .createNotificationChannel(NotificationChannel(CHANNEL, title, NotificationManager.IMPORTANCE_LOW))
        startForeground(1, Notification.Builder(this, CHANNEL).setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
            .setContentTitle(title).build())
        val s = DatagramSocket(null).apply { reuseAddress = true; broadcast = true; bind(InetSocketAddress(PORT)) }
        socket = s
        thread(isDaemon = true) {
            val buf = ByteArray(8192)
            // Closing the socket makes receive throw; runCatching swallows that, and the loop then
            // ends on the isClosed check. Any other failure just moves on to the next datagram.
            while (!s.isClosed) runCatching {
                val p = DatagramPacket(buf, buf.size)
                s.receive(p)
                // tryEmit never waits. With no collector the text is dropped, and with slow
                // collectors up to 64 lines are buffered before further ones are lost.
                received.tryEmit(String(p.data, 0, p.length))
            }
        }
    }

    override fun onDestroy() {
        socket?.close()
        socket = null
        super.onDestroy()
    }

    companion object {
        const val PORT = 47475
        private const val CHANNEL = "mesh"
        @Volatile private var socket: DatagramSocket? = null

        // Every datagram the mesh receives.
        val received = MutableSharedFlow<String>(extraBufferCapacity = 64)

        fun start(context: Context) {
            context.startForegroundService(Intent(context, MeshService::class.java))
        }

        // Sends to SyncSettings.meshAddress; nothing while the service is stopped.
        fun publish(context: Context, text: String) {
            val s = socket ?: return
            val bytes = text.toByteArray()
            val address = SyncSettings(context).meshAddress
            thread { runCatching { s.send(DatagramPacket(bytes, bytes.size, InetAddress.getByName(address), PORT)) } }
        }
    }
}
