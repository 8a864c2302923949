/*
 * Starts the app by initialising stats, then showing a dark-themed Compose navigation graph in
 * which every destination shares one GameViewModel. The graph also builds a coroutine scope, a
 * presence tracker and a sync coordinator once, gives them to the view model, and asks for mesh
 * permissions on first composition so the mesh service can start. Menu and setup screens configure
 * a game on the view model before they navigate to "game" or "puzzleSolve", so those screens find
 * a game already running. For nearby play, LAN and Bluetooth transports are wrapped in a
 * ConnectionManager, and its preference is set from the chosen kind before the game starts.
 */
package com.example.chessapp

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.example.chessapp.ai.AiDifficulty
import com.example.chessapp.engine.PieceColor
import com.example.chessapp.network.ConnectionManager
import com.example.chessapp.network.TransportPreference
import com.example.chessapp.network.TransportType
import com.example.chessapp.network.Transports
import com.example.chessapp.ui.screens.AccountScreen
import com.example.chessapp.ui.screens.ConnectionScreen
import com.example.chessapp.ui.screens.FriendsScreen
import com.example.chessapp.ui.screens.GameScreen
import com.example.chessapp.ui.screens.LocalPlaySetupScreen
import com.example.chessapp.ui.screens.MainMenuScreen
import com.example.chessapp.ui.screens.PuzzleSolveScreen
import com.example.chessapp.ui.screens.SettingsScreen
import com.example.chessapp.ui.screens.VsAiSetupScreen
import com.example.chessapp.ui.screens.VsPlayerChoiceScreen
import com.example.chessapp.viewmodel.GameViewModel
import kotlinx.coroutines.cancel

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setContent, so Stats is ready before any composable, such as the menu's
        // puzzle lookup, reads it.
        com.example.chessapp.stats.Stats.init(this)
        setContent { MaterialTheme(colorScheme = darkColorScheme()) { AppNavHost() } }
    }
}

// ── Nav graph ─────────────────────────────────────────────────────────────────

/**
 * Root navigation graph. Wires the shared [GameViewModel] to presence, sync and
 * the nearby-connection transports, and starts the mesh once its permissions
 * are granted.
 */
@Composable
private fun AppNavHost() {
    // Remembered, so the back stack survives recomposition; every route string below must match
    // its navigate call exactly.
    val nav = rememberNavController()
    // Shared GameViewModel from the current ViewModelStoreOwner
    val gameViewModel: GameViewModel = viewModel()
    // Activity context; the view model is given its applicationContext instead, which outlives
    // this activity.
    val context = LocalContext.current

    // Built once and kept across recompositions; the SupervisorJob stops one failing child, such
    // as a sync or connection job, from cancelling the others. Cancelled when the composable
    // leaves.
    val scope = remember {
        kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.SupervisorJob())
    }
    androidx.compose.runtime.DisposableEffect(scope) { onDispose { scope.cancel() } }
    val presenceTracker = remember {
        com.example.chessapp.presence.PresenceTracker(context)
    }
    // Set the same instances on the VM once (remember covers recompositions).
    androidx.compose.runtime.LaunchedEffect(presenceTracker) {
        gameViewModel.setPresenceTracker(presenceTracker)
        gameViewModel.setAppContext(context.applicationContext)
        gameViewModel.setKnownPeers(com.example.chessapp.security.KnownPeers(context))
    }

    // Shares the scope above, so its jobs stop when that scope is cancelled on dispose.
    val syncCoordinator = remember {
        com.example.chessapp.sync.SyncCoordinator(context, gameViewModel, scope)
    }
    androidx.compose.runtime.LaunchedEffect(syncCoordinator) {
        syncCoordinator.start()
    }

    // Request the mesh's runtime permissions on first composition; once granted,
    // start the mesh.
    // Keyed on context so the same callback survives recompositions. A denial does nothing, so the
    // mesh stays stopped until permissions are granted on a later request.
    val onMeshPermissionsResult: (Boolean) -> Unit = remember(context) {
        { granted ->
            if (granted) {
                com.example.chessapp.mesh.MeshService.start(context)
            }
        }
    }
    // Returns a function that shows the request; it is only called from the effect below.
    val requestMesh = com.example.chessapp.ui.components.rememberPermissionRequester(
        spec = com.example.chessapp.network.AppPermissions.mesh,
        title = stringResource(R.string.mesh_permission_title),
        text = stringResource(R.string.mesh_permission_text),
        onResult = onMeshPermissionsResult,
    )
    // Keyed on Unit, so the request runs once on first composition and not on each recomposition.
    androidx.compose.runtime.LaunchedEffect(Unit) {
        requestMesh()
    }

    NavHost(navController = nav, startDestination = "menu") {

        composable("menu") {
            // The quick bot game starts with fixed settings: medium difficulty, white, rapid 10+0.
            // For puzzles, the saved id is tried first and id 1 is the fallback; if neither is
            // found, nothing happens and no navigation occurs.
            MainMenuScreen(
                viewModel = gameViewModel,
                onVsPlayer = { nav.navigate("game") },
                onVsBot = {
                    gameViewModel.startVsAi(AiDifficulty.MEDIUM, PieceColor.WHITE, com.example.chessapp.clock.TimeControl.RAPID_10_0)
                    nav.navigate("game")
                },
                onVsAi = { nav.navigate("vsAiSetup") },
                onPuzzle = {
                    val saved = com.example.chessapp.stats.Stats.lastPuzzleId()
                    val puzzle = com.example.chessapp.puzzles.PuzzleRepository.byId(context, saved)
                        ?: com.example.chessapp.puzzles.PuzzleRepository.byId(context, 1)
                    if (puzzle != null) {
                        // The puzzle is started before navigating, so the solve screen opens on a
                        // loaded puzzle.
                        gameViewModel.startPuzzle(puzzle)
                        nav.navigate("puzzleSolve")
                    }
                },
                onVsPlayerNetwork = { nav.navigate("vsPlayerChoice") },
                onSettings = { nav.navigate("settings") },
                onAccount = { nav.navigate("account") },
                onFriends = { nav.navigate("friends") },
            )
        }

        composable("settings") {
            // Settings and account only pop themselves; they do not touch the view model.
            SettingsScreen(onBack = { nav.popBackStack() })
        }

        composable("account") {
            AccountScreen(onBack = { nav.popBackStack() })
        }

        composable("friends") {
            // An invite joins the peer as a client playing black at blitz 5+0. The isBluetooth
            // flag picks a raw BLE or LAN transport, with no ConnectionManager, and the peer's
            // address is used as the host address.
            FriendsScreen(
                onBack = { nav.popBackStack() },
                onInvite = { peerAddress, isBluetooth ->
                    gameViewModel.startVsPlayerNetwork(
                        transport = if (isBluetooth) Transports.ble(context) else Transports.lan(context),
                        myColor = PieceColor.BLACK,
                        timeControl = com.example.chessapp.clock.TimeControl.BLITZ_5_0,
                        isHost = false,
                        hostAddress = peerAddress
                    )
                    nav.navigate("game")
                },
            )
        }

        composable("vsAiSetup") {
            // The difficulty, colour and time control chosen on the setup screen are passed
            // straight to startVsAi, and the game then opens on top of the setup screen.
            VsAiSetupScreen(
                onBack = { nav.popBackStack() },
                onConfirm = { difficulty, playerColor, timeControl ->
                    gameViewModel.startVsAi(difficulty, playerColor, timeControl)
                    nav.navigate("game")
                },
            )
        }

        composable("game") {
            // Pops back to "menu" but keeps it, so every screen in between is removed. For
            // example, menu → vsPlayerChoice → connectionNearby → game returns straight to menu.
            GameScreen(
                viewModel = gameViewModel,
                onExit = {
                    nav.popBackStack("menu", inclusive = false)
                },
            )
        }

        composable("puzzleSolve") {
            // onSolved starts the next puzzle on the same view model without navigating, so this
            // destination stays and shows the new puzzle.
            PuzzleSolveScreen(
                viewModel = gameViewModel,
                onBackToMenu = {
                    nav.popBackStack("menu", inclusive = false)
                },
                onSolved = { next ->
                    gameViewModel.startPuzzle(next)
                },
            )
        }

        composable("vsPlayerChoice") {
            // Only routes onward; no game state is set until a later screen confirms.
            VsPlayerChoiceScreen(
                onPlayOnline = { nav.navigate("connectionNearby") },
                onLocalPlay = { nav.navigate("localPlaySetup") },
                onBack = { nav.popBackStack() }
            )
        }

        composable("localPlaySetup") {
            // Both players share this device, so no transport is involved; only the time control
            // and board orientation are passed on.
            LocalPlaySetupScreen(
                onBack = { nav.popBackStack() },
                onConfirm = { timeControl, orientation ->
                    gameViewModel.startVsPlayerLocal(timeControl, orientation)
                    nav.navigate("game")
                }
            )
        }

        composable("connectionNearby") {
            // These are remembered only within this destination, so leaving and coming back builds
            // new transports and a new manager.
            val bleTransport = remember { Transports.ble(context) }
            val lanTransport = remember { Transports.lan(context) }
            // Runs on the graph's shared scope and is given the LAN transport first, then
            // Bluetooth.
            val connectionManager = remember {
                ConnectionManager(scope, listOf(lanTransport, bleTransport))
            }

            // The host always plays white and the joiner black. The joiner also passes the chosen
            // address as the host address.
            ConnectionScreen(
                bleTransport = bleTransport,
                lanTransport = lanTransport,
                onHosting = { kind, timeControl ->
                    connectionManager.setPreference(when (kind) {
                        // Any kind other than BLUETOOTH, including future ones, maps to the LAN
                        // preference.
                        TransportType.BLUETOOTH -> TransportPreference.BLUETOOTH
                        else -> TransportPreference.LAN
                    })
                    gameViewModel.startVsPlayerNetwork(
                        transport = connectionManager,
                        myColor = PieceColor.WHITE,
                        timeControl = timeControl,
                        isHost = true,
                    )
                    nav.navigate("game")
                },
                onJoined = { kind, timeControl, address ->
                    connectionManager.setPreference(when (kind) {
                        // Same mapping as for hosting, and it is set before startVsPlayerNetwork
                        // so the manager uses the chosen transport from the start.
                        TransportType.BLUETOOTH -> TransportPreference.BLUETOOTH
                        else -> TransportPreference.LAN
                    })
                    gameViewModel.startVsPlayerNetwork(
                        transport = connectionManager,
                        myColor = PieceColor.BLACK,
                        timeControl = timeControl,
                        isHost = false,
                        hostAddress = address,
                    )
                    nav.navigate("game")
                },
                onBack = { nav.popBackStack() }
            )
        }
    }
}
