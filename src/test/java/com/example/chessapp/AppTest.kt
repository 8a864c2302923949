/*
 * Drives the app under Robolectric, both through MainActivity's Compose UI and directly through
 * view models, transports and services for the network, mesh and Bluetooth cases. Each test gets a
 * fresh activity from the compose rule. A chain wraps that rule so the mesh permissions and
 * loopback mesh address are set before the activity starts. The UI helpers find nodes by text,
 * content description, toggle position or square tag. idleUntil pumps the main looper so work
 * finished on other threads lands before the assertions read uiState.
 */
package com.example.chessapp

import android.content.ClipboardManager
import android.graphics.*
import android.location.*
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.ViewModelProvider
import com.example.chessapp.account.*
import com.example.chessapp.audio.*
import com.example.chessapp.clock.TimeControl
import com.example.chessapp.engine.*
import com.example.chessapp.engine.GameStatus.*
import com.example.chessapp.engine.PieceColor.*
import com.example.chessapp.network.ConnectionState.*
import com.example.chessapp.mesh.MeshService
import com.example.chessapp.network.*
import com.example.chessapp.presence.PresenceTracker
import com.example.chessapp.security.KnownPeers
import com.example.chessapp.settings.SyncSettings
import com.example.chessapp.sync.SyncCoordinator
import com.example.chessapp.viewmodel.*
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.first
import org.junit.*
import org.junit.Assert.*
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.*
import org.robolectric.shadows.util.DataSource
import java.io.*
import java.net.*
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Not annotated as a rule itself; chain below orders it inside the permission setup.
     */
    private val rule = createAndroidComposeRule<MainActivity>()

    // With the mesh's permissions granted before the start, the app starts the mesh itself.
    @get:Rule val chain: RuleChain = RuleChain.outerRule { base, _ ->
        shadowOf(app).grantPermissions(*AppPermissions.mesh); SyncSettings(app).meshAddress = "127.0.0.1"; base
    }.around(rule)

    /**
     * Fetched through the activity's ViewModelProvider, so it is the same GameViewModel the
     * screens drive.
     */
    private val vm get() = ViewModelProvider(rule.activity)[GameViewModel::class.java]
    /**
     * Reads the flow's current value on each access, so polling in idleUntil sees new states.
     */
    private val GameViewModel.s get() = uiState.value
    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()
    private fun back() = rule.onNodeWithContentDescription("Back").performClick()
    /**
     * Picks toggleables by their order on the current screen. In the settings tests 0 is location
     * sharing, 1 the radio and 2 move sounds, so reordering the switches breaks these tests.
     */
    private fun switch(index: Int) = rule.onAllNodes(isToggleable())[index].performScrollTo().performClick()
    private fun shows(text: String) = rule.onNodeWithText(text).assertExists()
    /**
     * Each UCI string becomes two taps, on the from square and then the to square, found by tags
     * built from square indices. An unparsable string fails at the !!.
     */
    private fun play(vararg moves: String) = moves.map { Move.fromUci(it)!! }.forEach {
        rule.onNodeWithTag("sq${it.from}").performClick()
        rule.onNodeWithTag("sq${it.to}").performClick()
    }

    // Runs the main looper until cond holds, as network, mesh and AI work ends on other threads.
    private fun idleUntil(cond: () -> Boolean) = assertTrue((0..500).any { shadowOf(rule.activity.mainLooper).idle(); Thread.sleep(10); cond() })

    // The start: prints what the first screen shows and saves a picture of it.
    @Test fun start() {
        // The menu label also confirms that the first screen has rendered.
        shows("Quick game vs bot")
        println(rule.onRoot().printToString())
        val view = rule.activity.window.decorView
        // NATIVE graphics mode lets draw() produce real pixels at the laid-out window size.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
        // The path is relative to the working directory, and PNG is lossless, so the quality value
        // has no effect.
        File("target/screenshot.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // A recreated activity leaves no sync jobs of the old one behind.
        val listeners = MeshService.received.subscriptionCount
        // Waits for the activity's sync job to subscribe before taking the count.
        idleUntil { listeners.value > 0 }
        val before = listeners.value
        rule.activityRule.scenario.recreate()
        // If the old activity's collectors stayed subscribed, the count would not fall back to
        // before and this wait would fail.
        idleUntil { listeners.value == before }
    }

    @Test fun menuButtonsReachTheirScreens() {
        // Each button maps to a label that only its target screen shows. After Back, the menu
        // label must reappear so the next click starts from the menu.
        mapOf("Settings" to "Online play", "Account" to "Change avatar", "Friends" to "No friends yet",
            "Play vs computer" to "Difficulty", "Play online" to "Same device").forEach { (button, screen) ->
            click(button); shows(screen); back(); shows("Quick game vs bot")
        }
    }

    @Test fun quickGameVsBotAnswersAMove() {
        click("Quick game vs bot")
        play("e2e4")
        // White to move again means the bot has replied, and the square its move reached must hold
        // a Black piece.
        idleUntil { vm.s.board.sideToMove == WHITE }
        assertEquals(BLACK, vm.s.board[vm.s.lastMove!!.to]?.color)
    }

    @Test fun localGameThroughAPromotionThenTheClockRunsOut() {
        listOf("Play online", "Same device", "5+0", "Start").forEach(::click)
        // White's h-pawn captures its way to g8 while Black's a-pawn only spends moves. h7g8 takes
        // the knight on the last rank and opens the promotion dialog.
        play("h2h4", "g7g5", "h4g5", "a7a6", "g5g6", "a6a5", "g6h7", "a5a4", "h7g8")
        rule.onNode(hasText("♘") and hasAnyAncestor(isDialog())).performClick()
        // 62 is g8 with square = rank * 8 + file: 7 * 8 + 6.
        assertEquals(PieceType.KNIGHT, vm.s.board[62]?.type)
        // Black moves after the promotion, so six simulated minutes use up Black's five-minute
        // clock and White wins.
        shadowOf(rule.activity.mainLooper).idleFor(Duration.ofMinutes(6))
        shows("Time is up! White wins.")
    }

    @Test fun puzzleSolvedThenTheNextIsResumed() {
        click("Puzzles")
        play("a1a8")
        click("Next puzzle")
        // A rejected move leaves the pawn on index 8, which is a2 (1 * 8 + 0).
        play("a2a3")
        shows("Wrong move, try again")
        assertNotNull(vm.s.board[8])
        // Leaving and reopening Puzzles shows puzzle 2, so progress outlives the screen.
        back()
        click("Puzzles")
        shows("Puzzle 2")
    }

    // A host and a joiner on this machine's loopback, through the app's connection manager.
    private fun connect(): Pair<GameViewModel, GameViewModel> {
        val (host, join) = List(2) {
            // Built outside the activity, each view model needs its context, known peers and
            // presence tracker before a network game starts.
            GameViewModel().apply { setAppContext(app); setKnownPeers(KnownPeers(app)); setPresenceTracker(PresenceTracker(app)) }
        }
        // Each side gets its own manager over LAN and then Bluetooth, on MainScope, so its work
        // runs on the main looper that idleUntil pumps.
        val manager = { ConnectionManager(MainScope(), listOf(Transports.lan(app), Transports.ble(app))) }
        host.startVsPlayerNetwork(manager(), WHITE, TimeControl.BLITZ_5_0, isHost = true)
        // The joiner dials loopback as Black, which leaves the host as White.
        join.startVsPlayerNetwork(manager(), BLACK, TimeControl.BLITZ_5_0, isHost = false, hostAddress = "127.0.0.1")
        idleUntil { host.s.gameStarted && join.s.gameStarted }
        return host to join
    }

    /**
     * Plays through onSquareClicked on a view model directly and skips the UI.
     */
    private fun GameViewModel.move(uci: String) = Move.fromUci(uci)!!.let { onSquareClicked(it.from); onSquareClicked(it.to) }

    @Test fun lanGameThenFriendAndImpersonator() {
        // Both view models read this profile store, so each sees Alice as the opponent.
        ProfileStore(app).run { save(load().copy(name = "Alice")) }
        val (host, join) = connect()
        assertEquals("Alice", host.s.opponentProfile?.name)
        assertTrue(host.s.opponentUnverified && join.s.opponentUnverified)
        // 28 is e4 (3 * 8 + 4) and 36 is e5. Each side waits for the other's board to show the
        // move.
        host.move("e2e4"); idleUntil { join.s.board[28] != null }
        join.move("e7e5"); idleUntil { host.s.board[36] != null }
        host.offerDraw(); idleUntil { join.s.drawOfferFromOpponent }
        join.respondToDrawOffer(true); idleUntil { host.s.status == DRAW_AGREEMENT }
        host.offerRematch(); idleUntil { join.s.rematchOfferFromOpponent }
        // The rematch swaps colours, so the former host now plays Black.
        join.acceptRematch(); idleUntil { host.s.myColor == BLACK && host.s.status == ONGOING }
        join.sendChatMessage("hi"); idleUntil { host.s.unreadChatCount == 1 }
        // The host is now Black, so its resignation records Black.
        host.resign(); idleUntil { join.s.resignedSide == BLACK }
        join.leaveNetworkGame(); idleUntil { host.s.opponentLeft }
        host.leaveNetworkGame()

        // The finished game leaves Alice in the friends list with a rating of 1200.
        click("Friends"); shows("Alice"); shows("Elo 1200")
        click("Invite")
        // Nothing listens at Alice's stored address any more, so the invite fails. The log must
        // still show a connect to the address kept by the presence tracker.
        idleUntil { vm.s.connectionState == FAILED }
        assertTrue(NetworkLog.asText().contains("connect ${PresenceTracker(app).get("Alice")!!.address}"))

        // Changing the key while keeping the same name makes the next connection flag the opponent
        // as untrusted.
        ProfileStore(app).run { save(load().copy(key = "forged")) }
        assertTrue(connect().first.s.opponentUntrusted)
    }

    /**
     * Sends one UDP beacon to the mesh port. Its address is name plus key, so a stored address
     * shows which beacon was accepted.
     */
    private fun beacon(name: String, key: String) = DatagramSocket().use {
        val b = """{"type":"beacon","name":"$name","key":"$key","address":"$name$key"}""".toByteArray()
        it.send(DatagramPacket(b, b.size, InetAddress.getByName(SyncSettings(app).meshAddress), MeshService.PORT))
    }

    @Test fun meshTurnsTrustedBeaconsIntoPresence() {
        // Built from the intent the app started, which the granted mesh permissions allow.
        val service = Robolectric.buildService(MeshService::class.java, shadowOf(app).nextStartedService).create()
        listOf("Bob", "Carol").forEach { KnownPeers(app).remember(PlayerProfile(it, 1300, null, "k")) }
        val presence = PresenceTracker(app)
        // Only a remembered name with its remembered key should reach presence: Bob with k, not
        // forged, no Eve, and Carol.
        listOf("Bob" to "k", "Bob" to "forged", "Eve" to "k", "Carol" to "k").forEach { beacon(it.first, it.second) }
        idleUntil { presence.get("Carol") != null }
        // Bobk comes from the beacon with key k; the forged one would give Bobforged.
        assertEquals("Bobk", presence.get("Bob")?.address)
        assertNull(presence.get("Eve"))
        service.destroy()

        val sync = SyncCoordinator(app, vm, MainScope())
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 52.2297; longitude = 21.0122 })
        shadowOf(app).grantPermissions(*AppPermissions.location)
        // With only the permission granted, the beacon still leaves out location until
        // shareLocation is on. It is then formatted as latitude, comma, longitude.
        assertFalse(sync.beacon().has("location"))
        SyncSettings(app).shareLocation = true
        assertEquals("52.2297, 21.0122", sync.beacon().getString("location"))
    }

    // Robolectric's Bluetooth shadows stand in for the radio.
    @Test fun bluetoothHostAndJoin() {
        val mac = "00:11:22:33:44:55"
        val host = Transports.ble(app) as BluetoothTransport
        // The server socket opens asynchronously, and server stays null until it exists.
        host.host()
        idleUntil { host.server != null }
        // Simulates a device connecting to that server, then exchanges lines through the accepted
        // socket's shadow.
        exchange(host, shadowOf(shadowOf(host.server!!).deviceConnected(ShadowBluetoothDevice.newInstance(mac))))
        val join = Transports.ble(app).apply { connect(mac) }
        // Every createRfcommSocketToServiceRecord() caller gets the same socket.
        exchange(join, shadowOf(ShadowBluetoothDevice.newInstance(mac).createRfcommSocketToServiceRecord(BluetoothTransport.SERVICE_UUID)))
    }

    /**
     * Tests both directions. A newline-ended line fed into the socket arrives as one message
     * without the newline, and send writes a line the output reads back. The timeout bounds the
     * read at five seconds.
     */
    private fun exchange(t: Transport, s: ShadowBluetoothSocket) {
        idleUntil { t.state.value == CONNECTED }
        s.inputStreamFeeder.write("in\n".toByteArray())
        assertEquals("in", runBlocking { withTimeout(5000) { t.incoming.first() } })
        t.send("out")
        assertEquals("out", s.outputStreamSink.bufferedReader().readLine())
    }

    @Test fun settingsDiagnosticsAfterAFailedJoin() {
        listOf("Play online", "Nearby (LAN / Bluetooth)").forEach(::click)
        // Nothing hosts on loopback here, so the join is expected to fail.
        rule.onNodeWithText("Host address").performTextInput("127.0.0.1")
        click("Join")
        idleUntil { vm.s.connectionState == FAILED }
        shows("Connection failed")
        listOf("Back", "Settings", "Online play").forEach(::click)
        // The disconnect reason outlives the game screen and appears under Online play.
        shows("Last disconnect: Could not connect to the other device.")
        listOf("Permissions", "Bluetooth", "Wi-Fi", "Notifications").forEach(::shows)
        click("Copy log")
        val clip = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        // Copy log puts the network log on the clipboard, including the connect attempt.
        assertTrue(clip.getItemAt(0).text.contains("connect 127.0.0.1"))
    }

    @Test fun locationSwitchAsksThePermission() {
        click("Settings")
        switch(0)
        // The location switch shows a Continue step before the system request.
        rule.onNodeWithText("Continue").performClick()
        val request = shadowOf(rule.activity).lastRequestedPermission
        shadowOf(app).grantPermissions(*request.requestedPermissions)
        // Zeros are PERMISSION_GRANTED for each entry, and they match the grants given to the
        // shadow just before.
        rule.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size))
        rule.waitForIdle()
        assertTrue(SyncSettings(app).shareLocation)
    }

    @Test fun radioAndMoveSounds() {
        val stream = DataSource.toDataSource(SoundManager.RADIO_URL)
        // 60 s long with a 500 ms preparation delay, so Connecting… shows until idleFor passes
        // that delay.
        ShadowMediaPlayer.addMediaInfo(stream, ShadowMediaPlayer.MediaInfo(60_000, 500))
        click("Settings")
        switch(1)
        shows("Connecting…")
        shadowOf(rule.activity.mainLooper).idleFor(Duration.ofSeconds(1))
        assertEquals(RadioState.PLAYING, SoundManager.radioState.value)
        switch(1)
        assertEquals(RadioState.STOPPED, SoundManager.radioState.value)
        // Registering the exception makes the next start fail and show Stream error.
        ShadowMediaPlayer.addException(stream, IOException("unreachable"))
        switch(1)
        shows("Stream error")
        switch(1)

        // Turning move sounds off silences e2e4, and turning them back on makes e7e5 play one
        // tone.
        switch(2)
        vm.move("e2e4")
        assertTrue(ShadowToneGenerator.getPlayedTones().isEmpty())
        switch(2)
        vm.move("e7e5")
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size)
    }
}
