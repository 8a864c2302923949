/*
 * Defines a line-based link to one peer, and a ConnectionManager that exposes the same interface
 * while forwarding every call to the transport matching the current preference. Each property is
 * read through cur on every access. A flow obtained before setPreference therefore still belongs
 * to the old transport, which the switch closes.
 */
package com.example.chessapp.network

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

enum class ConnectionState { IDLE, CONNECTING, CONNECTED, DISCONNECTED, FAILED }
enum class TransportType { LAN, BLUETOOTH }
enum class TransportPreference { LAN, BLUETOOTH }

/** A link to one peer carrying lines (one JSON message each). */
interface Transport {
    val type: TransportType
    val state: StateFlow<ConnectionState>
    val incoming: Flow<String>
    fun localAddress(): String?
    fun host()
    fun connect(address: String)
    fun send(line: String)
    fun close()
}

/** Delegates to the transport of the preferred type (default LAN); switching closes the old one. */
class ConnectionManager(scope: CoroutineScope, private val transports: List<Transport>) : Transport {
    @Volatile private var pref = TransportPreference.LAN
    /**
     * Transports are matched by enum name. If no transport has that type the first one is used,
     * and an empty list makes first() throw.
     */
    private val cur get() = transports.firstOrNull { it.type.name == pref.name } ?: transports.first()

    fun setPreference(p: TransportPreference) {
        val old = cur
        pref = p
        if (cur !== old) old.close()
    }

    override val type get() = cur.type
    override val state get() = cur.state
    override val incoming get() = cur.incoming
    override fun localAddress() = cur.localAddress()
    override fun host() = cur.host()
    override fun connect(address: String) = cur.connect(address)
    override fun send(line: String) = cur.send(line)
    override fun close() = cur.close()
}
