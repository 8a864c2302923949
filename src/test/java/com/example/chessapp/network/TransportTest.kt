package com.example.chessapp.network

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice.newInstance as device
import org.robolectric.shadows.ShadowBluetoothSocket

@RunWith(RobolectricTestRunner::class)
class TransportTest {
    private val app = RuntimeEnvironment.getApplication()
    private fun <T> wait(f: suspend () -> T) = runBlocking { withTimeout(5000) { f() } }

    @Test fun lanJoinWithoutHostFails() {
        Transports.lan(app).apply { connect("127.0.0.1"); wait { state.first { it == ConnectionState.FAILED } } }
        assertEquals(DisconnectReason.CONNECT_FAILED, NetworkLog.lastReason.value)
    }

    @Test fun bluetoothHostAndJoin() {
        val host = Transports.ble(app) as BluetoothTransport
        host.host()
        val srv = wait { while (host.server == null) Thread.sleep(10); host.server!! }
        exchange(host, shadowOf(shadowOf(srv).deviceConnected(device("00:11:22:33:44:55"))))
        val join = Transports.ble(app).apply { connect("00:11:22:33:44:55") }
        // Robolectric gives every createRfcommSocketToServiceRecord() caller the same socket
        exchange(join, shadowOf(device("00:11:22:33:44:55").createRfcommSocketToServiceRecord(BluetoothTransport.SERVICE_UUID)))
    }

    private fun exchange(t: Transport, s: ShadowBluetoothSocket) {
        wait { t.state.first { it == ConnectionState.CONNECTED } }
        s.inputStreamFeeder.write("in\n".toByteArray())
        assertEquals("in", wait { t.incoming.first() })
        t.send("out")
        assertEquals("out", s.outputStreamSink.bufferedReader().readLine())
    }
}
