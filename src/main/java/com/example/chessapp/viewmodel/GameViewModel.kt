package com.example.chessapp.viewmodel

import android.content.Context
import android.net.Uri
import android.os.SystemClock
import android.util.Base64
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.chessapp.account.*
import com.example.chessapp.ai.*
import com.example.chessapp.audio.SoundManager
import com.example.chessapp.clock.*
import com.example.chessapp.engine.*
import com.example.chessapp.network.*
import com.example.chessapp.presence.PresenceTracker
import com.example.chessapp.puzzles.Puzzle
import com.example.chessapp.security.*
import com.example.chessapp.stats.Stats
import com.example.chessapp.engine.GameStatus.*
import com.example.chessapp.viewmodel.GameMode.*
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.*
import org.json.JSONObject
import kotlin.math.pow
import kotlin.math.roundToInt

enum class GameMode { VS_AI, VS_PLAYER_LOCAL, VS_PLAYER_NETWORK, PUZZLE }

data class ChatMessage(val fromMe: Boolean, val text: String? = null, val imageBase64: String? = null)

data class GameUiState(
    val mode: GameMode = VS_PLAYER_LOCAL,
    val board: Board = Board.initial(),
    val myColor: PieceColor = PieceColor.WHITE,
    val selectedSquare: Int? = null,
    val legalTargetsFromSelected: List<Int> = emptyList(),
    val lastMove: Move? = null,
    val status: GameStatus = ONGOING,
    val pendingPromotion: Move? = null,
    val clockState: ClockState? = null,
    val aiThinking: Boolean = false,
    val timedOutSide: PieceColor? = null,
    val resignedSide: PieceColor? = null,
    val connectionState: ConnectionState = ConnectionState.IDLE,
    val lanHostAddress: String? = null,
    val gameStarted: Boolean = false,
    val opponentProfile: PlayerProfile? = null,
    val opponentUntrusted: Boolean = false,
    val opponentUnverified: Boolean = false,
    val drawOfferSentByMe: Boolean = false,
    val drawOfferFromOpponent: Boolean = false,
    val chatMessages: List<ChatMessage> = emptyList(),
    val unreadChatCount: Int = 0,
    val rematchOfferedByMe: Boolean = false,
    val rematchOfferFromOpponent: Boolean = false,
    val opponentLeft: Boolean = false,
    val puzzle: Puzzle? = null,
    val puzzleSolved: Boolean = false,
    val puzzleWrong: Boolean = false,
)

class GameViewModel : ViewModel() {
    private val state = MutableStateFlow(GameUiState())
    val uiState: StateFlow<GameUiState> = state

    var presenceTracker: PresenceTracker? = null
        private set
    var knownPeers: KnownPeers? = null
        private set
    private var appContext: Context? = null
    private var difficulty = AiDifficulty.MEDIUM
    private var timeControl = TimeControl.RAPID_10_0
    private var puzzleStep = 0
    private var clockJob: Job? = null
    private var aiJob: Job? = null
    private var netJob: Job? = null
    private var transport: Transport? = null

    fun setPresenceTracker(tracker: PresenceTracker) { presenceTracker = tracker }
    fun setKnownPeers(peers: KnownPeers) { knownPeers = peers }
    fun setAppContext(context: Context) { appContext = context }

    private fun newGame(mode: GameMode, myColor: PieceColor, tc: TimeControl?, board: Board = Board.initial()) {
        aiJob?.cancel()
        clockJob?.cancel()
        state.value = GameUiState(mode = mode, board = board, myColor = myColor,
            clockState = tc?.let { ClockState(it.millis, it.millis, null) })
        if (tc != null) {
            timeControl = tc
            clockJob = viewModelScope.launch { tick() }
        }
    }

    // The side to move loses time until the game ends; a flag at zero ends it.
    private suspend fun tick() {
        var last = SystemClock.elapsedRealtime()
        while (true) {
            delay(200)
            val now = SystemClock.elapsedRealtime()
            val s = state.value
            val c = s.clockState ?: return
            if (s.status != ONGOING) return state.update { it.copy(clockState = c.copy(running = null)) }
            if (s.mode == VS_PLAYER_NETWORK && !s.gameStarted) { last = now; continue }
            val side = s.board.sideToMove
            val white = side == PieceColor.WHITE
            val left = maxOf(0, (if (white) c.whiteMillis else c.blackMillis) - (now - last))
            last = now
            val clock = if (white) c.copy(whiteMillis = left, running = side) else c.copy(blackMillis = left, running = side)
            state.update { it.copy(clockState = clock) }
            if (left == 0L) return endGame(TIMEOUT, timedOut = side)
        }
    }

    fun startVsAi(difficulty: AiDifficulty, color: PieceColor, timeControl: TimeControl) {
        this.difficulty = difficulty
        newGame(VS_AI, color, timeControl)
        aiReply()
    }

    fun rematchVsAi() = startVsAi(difficulty, state.value.myColor, timeControl)

    fun startVsPlayerLocal(timeControl: TimeControl, orientation: PieceColor) =
        newGame(VS_PLAYER_LOCAL, orientation, timeControl)

    fun startPuzzle(puzzle: Puzzle) {
        Stats.setLastPuzzleId(puzzle.id)
        val board = Board.fromFen(puzzle.fen)
        newGame(PUZZLE, board.sideToMove, null, board)
        puzzleStep = 0
        state.update { it.copy(puzzle = puzzle) }
    }

    fun onSquareClicked(square: Int) {
        val s = state.value
        val side = s.board.sideToMove
        if (s.status != ONGOING || s.pendingPromotion != null || s.aiThinking) return
        // Only a local game lets one play both colours.
        if (s.mode != VS_PLAYER_LOCAL && side != s.myColor) return
        val from = s.selectedSquare
        if (from != null && square in s.legalTargetsFromSelected) {
            val move = Move(from, square)
            if (s.board[from]?.type == PieceType.PAWN && (square / 8 == 0 || square / 8 == 7)) {
                state.value = s.copy(pendingPromotion = move)
            } else playerMove(move)
            return
        }
        state.value = if (s.board[square]?.color == side) s.copy(selectedSquare = square,
            legalTargetsFromSelected = ChessEngine.legalMoves(s.board).filter { it.from == square }.map { it.to }.distinct())
        else s.deselected()
    }

    fun choosePromotion(type: PieceType) {
        state.value.pendingPromotion?.let { playerMove(it.copy(promotion = type)) }
    }

    fun cancelPromotion() = state.update { it.deselected() }

    private fun GameUiState.deselected() = copy(selectedSquare = null, legalTargetsFromSelected = emptyList(), pendingPromotion = null)

    private fun playerMove(move: Move) {
        when (state.value.mode) {
            PUZZLE -> puzzleMove(move)
            VS_AI -> { play(move); aiReply() }
            VS_PLAYER_NETWORK -> { send("move", "uci" to move.toUci()); play(move) }
            VS_PLAYER_LOCAL -> play(move)
        }
    }

    private fun play(move: Move) {
        SoundManager.playMove()
        state.update {
            val board = ChessEngine.applyMove(it.board, move)
            it.deselected().copy(board = board, lastMove = move, status = ChessEngine.status(board))
        }
        if (state.value.status != ONGOING) gameEnded()
    }

    private fun aiReply() {
        val s = state.value
        if (s.mode != VS_AI || s.status != ONGOING || s.board.sideToMove == s.myColor) return
        state.update { it.copy(aiThinking = true) }
        aiJob = viewModelScope.launch {
            val move = withContext(Dispatchers.Default) { ChessAi.bestMove(s.board, difficulty) }
            state.update { it.copy(aiThinking = false) }
            if (move != null) play(move)
        }
    }

    // A right move plays the reply from the solution; a wrong one leaves the position as it was.
    private fun puzzleMove(move: Move) {
        val p = state.value.puzzle ?: return
        if (move.toUci() != p.solution.getOrNull(puzzleStep)) {
            return state.update { it.deselected().copy(puzzleWrong = true) }
        }
        play(move)
        p.solution.getOrNull(++puzzleStep)?.let { Move.fromUci(it) }?.let { play(it); puzzleStep++ }
        state.update { it.copy(puzzleWrong = false, puzzleSolved = puzzleStep >= p.solution.size) }
    }

    fun resign() {
        val s = state.value
        if (s.status != ONGOING) return
        send("resign")
        endGame(RESIGNATION, resigned = if (s.mode == VS_PLAYER_LOCAL) s.board.sideToMove else s.myColor)
    }

    private fun endGame(status: GameStatus, resigned: PieceColor? = null, timedOut: PieceColor? = null) {
        state.update { it.copy(status = status, resignedSide = resigned, timedOutSide = timedOut,
            drawOfferSentByMe = false, drawOfferFromOpponent = false, pendingPromotion = null) }
        gameEnded()
    }

    // After a network game my Elo moves (K = 32) and the opponent is remembered.
    private fun gameEnded() {
        val s = state.value
        val opponent = s.opponentProfile ?: return
        val context = appContext ?: return
        if (s.mode != VS_PLAYER_NETWORK) return
        val loser = when (s.status) {
            CHECKMATE -> s.board.sideToMove
            TIMEOUT -> s.timedOutSide
            RESIGNATION -> s.resignedSide
            else -> null
        }
        val score = when (loser) { null -> 0.5; s.myColor -> 0.0; else -> 1.0 }
        val store = ProfileStore(context)
        val me = store.load()
        val expected = 1 / (1 + 10.0.pow((opponent.elo - me.elo) / 400.0))
        store.save(me.copy(elo = (me.elo + 32 * (score - expected)).roundToInt()))
        knownPeers?.remember(opponent)
    }

    // ── Network games: one JSON object per line ──────────────────────────────────

    fun startVsPlayerNetwork(transport: Transport, myColor: PieceColor, timeControl: TimeControl, isHost: Boolean, hostAddress: String? = null) {
        netJob?.cancel()
        this.transport?.close()
        this.transport = transport
        newGame(VS_PLAYER_NETWORK, myColor, timeControl)
        state.update { it.copy(lanHostAddress = if (isHost && transport.type == TransportType.LAN) transport.localAddress() else null) }
        netJob = viewModelScope.launch {
            launch {
                transport.state.collect { c ->
                    state.update { it.copy(connectionState = c) }
                    if (c == ConnectionState.CONNECTED) sendHello()
                }
            }
            transport.incoming.collect { runCatching { JSONObject(it) }.getOrNull()?.let(::onMessage) }
        }
        if (isHost) transport.host() else hostAddress?.let { transport.connect(it) }
    }

    // Sends one message in a network game, then applies its change to my own state.
    private fun send(type: String, vararg fields: Pair<String, Any?>, change: GameUiState.() -> GameUiState = { this }) {
        val o = fields.fold(JSONObject().put("type", type)) { o, (k, v) -> o.put(k, v) }
        if (state.value.mode == VS_PLAYER_NETWORK) transport?.send(o.toString())
        state.update(change)
    }

    // My profile, and where the opponent can find me again.
    private fun sendHello() {
        val t = transport ?: return
        send("hello", "profile" to ProfileStore(appContext ?: return).load().toJson(), "address" to t.localAddress(), "transport" to t.type.name)
    }

    private fun onMessage(o: JSONObject) {
        val s = state.value
        when (o.optString("type")) {
            "hello" -> {
                val p = PlayerProfile.fromJson(o.getJSONObject("profile"))
                val trust = knownPeers?.check(p.name, p.key) ?: Trust.UNVERIFIED
                o.optString("address").ifEmpty { null }?.let {
                    presenceTracker?.update(p.name, it, o.optString("transport") == TransportType.BLUETOOTH.name)
                }
                state.update { it.copy(opponentProfile = p, opponentUntrusted = trust == Trust.UNTRUSTED,
                    opponentUnverified = trust == Trust.UNVERIFIED, gameStarted = true) }
            }
            "move" -> Move.fromUci(o.optString("uci"))?.takeIf {
                s.status == ONGOING && s.board.sideToMove != s.myColor && it in ChessEngine.legalMoves(s.board)
            }?.let(::play)
            "draw_offer" -> state.update { it.copy(drawOfferFromOpponent = true) }
            "draw_reply" -> if (o.optBoolean("accept")) endGame(DRAW_AGREEMENT)
                else state.update { it.copy(drawOfferSentByMe = false) }
            "resign" -> if (s.status == ONGOING) endGame(RESIGNATION, resigned = s.myColor.opposite)
            "chat" -> state.update {
                it.copy(chatMessages = it.chatMessages + ChatMessage(false, o.optString("text").ifEmpty { null },
                    o.optString("image").ifEmpty { null }), unreadChatCount = it.unreadChatCount + 1)
            }
            "rematch_offer" -> state.update { it.copy(rematchOfferFromOpponent = true) }
            "rematch_reply" -> if (o.optBoolean("accept")) rematch() else state.update { it.copy(rematchOfferedByMe = false) }
            "leave" -> state.update { it.copy(opponentLeft = true) }
        }
    }

    fun offerDraw() = send("draw_offer") { copy(drawOfferSentByMe = true) }

    fun respondToDrawOffer(accept: Boolean) {
        send("draw_reply", "accept" to accept) { copy(drawOfferFromOpponent = false) }
        if (accept) endGame(DRAW_AGREEMENT)
    }

    fun sendChatMessage(text: String) {
        if (text.isNotBlank()) send("chat", "text" to text) { copy(chatMessages = chatMessages + ChatMessage(true, text)) }
    }

    fun sendChatImage(uri: Uri) {
        val bytes = appContext?.contentResolver?.openInputStream(uri)?.use { it.readBytes() } ?: return
        val image = Base64.encodeToString(bytes, Base64.NO_WRAP)
        send("chat", "image" to image) { copy(chatMessages = chatMessages + ChatMessage(true, imageBase64 = image)) }
    }

    fun markChatRead() = state.update { it.copy(unreadChatCount = 0) }

    fun offerRematch() = send("rematch_offer") { copy(rematchOfferedByMe = true) }

    fun acceptRematch() {
        send("rematch_reply", "accept" to true)
        rematch()
    }

    fun declineRematch() = send("rematch_reply", "accept" to false) { copy(rematchOfferFromOpponent = false) }

    // A new game on the same link, colours swapped.
    private fun rematch() {
        val s = state.value
        newGame(VS_PLAYER_NETWORK, s.myColor.opposite, timeControl)
        state.update { it.copy(connectionState = s.connectionState, gameStarted = true,
            opponentProfile = s.opponentProfile, opponentUntrusted = s.opponentUntrusted,
            opponentUnverified = s.opponentUnverified, chatMessages = s.chatMessages) }
    }

    fun leaveNetworkGame() {
        if (state.value.mode != VS_PLAYER_NETWORK) return
        send("leave")
        netJob?.cancel()
        transport?.close()
        transport = null
    }
}
