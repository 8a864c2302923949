/*
 * Implements the Transport line protocol once over blocking streams; the LAN TCP and Bluetooth
 * RFCOMM subclasses only open sockets. host or connect starts a worker thread that opens streams,
 * marks the link connected, reads lines into an unlimited channel, and finishes with a logged
 * reason. Sends run in order on one writer thread. Each attempt is identified by its worker
 * thread, and sockets are registered with track. A newer attempt or a close therefore turns an
 * older thread's effects into no-ops, and shutdown can close its sockets to unblock it.
 */
package com.example.chessapp.network

import android.annotation.SuppressLint
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothServerSocket
import android.bluetooth.BluetoothSocket
import android.content.Context
import com.example.chessapp.network.ConnectionState.*
import com.example.chessapp.network.DisconnectReason.*
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.*
import java.io.*
import java.net.*
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

typealias Streams = Pair<InputStream, OutputStream>

/** Shared line protocol (state, reader thread, ordered writer, log); subclasses only open sockets. */
abstract class StreamTransport(override val type: TransportType) : Transport {
    private val st = MutableStateFlow(IDLE)
    override val state: StateFlow<ConnectionState> = st
    private val lines = Channel<String>(Channel.UNLIMITED)
    override val incoming: Flow<String> = lines.receiveAsFlow()
    private val writer = Executors.newSingleThreadExecutor { Thread(it).apply { isDaemon = true } }
    private val open = mutableListOf<Closeable>() // also the lock
    @Volatile private var worker: Thread? = null // current attempt; stale threads are ignored
    @Volatile private var out: OutputStream? = null

    // Blocking: listen and accept one peer, or connect to address.
    protected abstract fun openHost(): Streams
    protected abstract fun openClient(address: String): Streams

    /** Registers a socket for close(); throws if this attempt was cancelled meanwhile. */
    protected fun <T : Closeable> track(c: T): T = synchronized(open) {
        // This check runs under the same lock as shutdown, so a socket opened after its attempt
        // was replaced is closed at once instead of being kept.
        if (Thread.currentThread() !== worker) { c.close(); throw IOException("cancelled") }
        c.also { open += it }
    }

    override fun host() = start("host") { openHost() }
    override fun connect(address: String) = start("connect $address") { openClient(address) }

    private fun start(what: String, opener: () -> Streams) {
        val t = Thread { run(what, opener) }.apply { isDaemon = true }
        synchronized(open) {
            // Setting a new worker first cancels any earlier attempt: its sockets close, which
            // unblocks its accept, connect or read.
            shutdown()
            while (lines.tryReceive().isSuccess) Unit // drop unread lines of an earlier game
            worker = t
            st.value = CONNECTING
        }
        NetworkLog.log("$type $what")
        t.start()
    }

    private fun run(what: String, opener: () -> Streams) {
        val me = Thread.currentThread()
        val (input, output) = try { opener() } catch (e: Exception) {
            // adapter() throws IllegalStateException when the device has no Bluetooth, which maps
            // to NO_BLUETOOTH; any other opening failure maps to CONNECT_FAILED.
            val r = when (e) { is SecurityException -> PERMISSION; is IllegalStateException -> NO_BLUETOOTH; else -> CONNECT_FAILED }
            return end(me, r, FAILED, "$what: $e")
        }
        synchronized(open) {
            // A close or a newer attempt may have arrived while opener was blocked. In that case
            // this thread simply exits, and its tracked sockets have already been closed by
            // shutdown.
            if (worker !== me) return
            NetworkLog.clearReason()
            out = output
            st.value = CONNECTED
        }
        NetworkLog.log("$type connected")
        val r = try {
            // Lines read by a thread that is no longer current are dropped. The end of the stream
            // means the peer closed, while an exception means the link broke.
            input.bufferedReader().forEachLine { if (worker === me) lines.trySend(it) }
            PEER_CLOSED
        } catch (e: Exception) { IO_ERROR }
        end(me, r, DISCONNECTED)
    }

    /** Ends attempt [t] unless it was closed or replaced meanwhile. */
    private fun end(t: Thread?, r: DisconnectReason, s: ConnectionState, detail: String = "") = synchronized(open) {
        // Stale threads that reach this point, such as readers whose sockets shutdown closed,
        // change nothing.
        if (t == null || t !== worker) return
        shutdown()
        NetworkLog.fail(r, "$type $detail")
        st.value = s
    }

    private fun shutdown() {
        worker = null
        out = null
        open.forEach { runCatching { it.close() } }
        open.clear()
    }

    override fun send(line: String) {
        val o = out ?: return
        // The attempt is captured now so that a write failing after a reconnect cannot end the
        // newer link.
        val me = worker
        writer.execute {
            runCatching { o.write("$line\n".toByteArray()); o.flush() }.onFailure { end(me, IO_ERROR, DISCONNECTED, "$it") }
        }
    }

    override fun close() {
        runCatching { writer.submit {}.get(1, TimeUnit.SECONDS) } // queued lines, such as a leave, go out first
        synchronized(open) {
            if (worker != null) NetworkLog.log("$type closed")
            shutdown()
            st.value = IDLE
        }
    }
}

class LanTransport : StreamTransport(TransportType.LAN) {
    /**
     * Uses the first IPv4, non-loopback address of any interface that is up. If none is found, or
     * any call fails, the result is 127.0.0.1.
     */
    override fun localAddress(): String = runCatching {
        NetworkInterface.getNetworkInterfaces().asSequence().filter { it.isUp }.flatMap { it.inetAddresses.asSequence() }
            .first { it is Inet4Address && !it.isLoopbackAddress }.hostAddress
    }.getOrNull() ?: "127.0.0.1"

    override fun openHost(): Streams {
        val srv = track(ServerSocket()).apply { reuseAddress = true; bind(InetSocketAddress(PORT)) }
        // Only one peer is accepted; the server socket is closed right afterwards, so later
        // connects are refused.
        return streams(track(srv.accept())).also { srv.close() }
    }

    // Retries a refused connect briefly, in case the host is still binding.
    override fun openClient(address: String): Streams {
        // Makes three tries in all, sleeping 300 ms after each refused one. Any other exception,
        // such as the 4000 ms connect timeout, fails at once.
        repeat(2) { try { return dial(address) } catch (e: ConnectException) { Thread.sleep(300) } }
        return dial(address)
    }

    private fun dial(a: String) = streams(track(Socket()).apply { connect(InetSocketAddress(a, PORT), 4000) })

    private fun streams(s: Socket): Streams = s.run { tcpNoDelay = true; getInputStream() to getOutputStream() }

    companion object { const val PORT = 47474 }
}

/** RFCOMM with one fixed service UUID. */
@SuppressLint("MissingPermission")
class BluetoothTransport(context: Context) : StreamTransport(TransportType.BLUETOOTH) {
    private val bt = context.getSystemService(BluetoothManager::class.java)?.adapter
    @Volatile internal var server: BluetoothServerSocket? = null // while hosting; for tests

    private fun adapter() = bt ?: throw IllegalStateException("no Bluetooth adapter")

    override fun localAddress(): String? = try { bt?.address } catch (e: SecurityException) { null }

    override fun openHost(): Streams {
        val srv = track(adapter().listenUsingRfcommWithServiceRecord("ChessApp", SERVICE_UUID)).also { server = it }
        // The server socket is cleared and closed whether accept succeeded or failed, so each host
        // call serves only one Bluetooth peer.
        return try { streams(track(srv.accept())) } finally { server = null; runCatching { srv.close() } }
    }

    override fun openClient(address: String) =
        streams(track(adapter().getRemoteDevice(address).createRfcommSocketToServiceRecord(SERVICE_UUID)).apply { connect() })

    private fun streams(s: BluetoothSocket): Streams = s.inputStream to s.outputStream

    companion object { val SERVICE_UUID: UUID = UUID.fromString("6b1f3c2a-8d4e-4f5a-9c1b-2e7d0a9f4c35") }
}

object Transports {
    /**
     * The application context is used when there is one, so the transport does not hold on to a
     * shorter-lived context.
     */
    fun ble(context: Context): Transport = BluetoothTransport(context.applicationContext ?: context)
    fun lan(context: Context): Transport = LanTransport()
}
