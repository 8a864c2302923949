/*
 * Draws a chess game screen from one snapshot of GameViewModel's uiState flow. Each recomposition
 * builds, from that snapshot, the network connection banner, the opponent's identity and trust
 * warnings, the clocks, the board, the turn label and the network action buttons. User actions go
 * back to the view model as calls: square clicks, promotion choice, draw, resign, rematch and
 * chat. The next emitted state then changes what is drawn. The dialogs sit outside the scaffold,
 * and each is driven only by its own state flag, so more than one can be open at once. The only
 * local state is whether the chat dialog is open.
 */
package com.example.chessapp.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

import com.example.chessapp.R
import com.example.chessapp.engine.ChessEngine
import com.example.chessapp.engine.GameStatus
import com.example.chessapp.engine.PieceColor
import com.example.chessapp.network.ConnectionState
import com.example.chessapp.ui.components.ChatDialog
import com.example.chessapp.ui.components.ChessBoardView
import com.example.chessapp.ui.components.GlassButton
import com.example.chessapp.ui.components.GlassCard
import com.example.chessapp.ui.components.GlassOutlinedButton
import com.example.chessapp.ui.components.GlassScaffold
import com.example.chessapp.ui.components.PromotionDialog
import com.example.chessapp.ui.theme.glass
import com.example.chessapp.ui.theme.panelBorder
import com.example.chessapp.ui.theme.uiCornerRadius
import com.example.chessapp.ui.theme.chessGreen
import com.example.chessapp.viewmodel.GameMode
import com.example.chessapp.viewmodel.GameUiState
import com.example.chessapp.viewmodel.GameViewModel

//Ekran partii szachowej: plansza, zegary, status gry, promocja, rewanż,
//oferta remisu, poddanie, połączenie sieciowe i czat.
@Composable
fun GameScreen(viewModel: GameViewModel, onExit: () -> Unit) {
    // s is a single collected snapshot, so checkedKing, turnLabel and the board's enabled flag
    // below are all derived from the same consistent state on every recomposition.
    val s by viewModel.uiState.collectAsState()
    // showChat is remembered in composition only and is not held by the view model, so it starts
    // as false again if GameScreen leaves composition.
    var showChat by remember { mutableStateOf(false) }

    // Only this back action calls leaveNetworkGame before onExit. The Back button at the bottom
    // and the exits in the dialogs call onExit alone.
    GlassScaffold(
        title = stringResource(R.string.game_title),
        onBack = { viewModel.leaveNetworkGame(); onExit() }
    ) {
        // Status połączenia w grze sieciowej (połączenie / błąd).
        if (s.mode == GameMode.VS_PLAYER_NETWORK) {
            // CONNECTED and any other state fall into the empty else branch, so no banner is shown
            // for them.
            when (s.connectionState) {
                ConnectionState.CONNECTING -> {
                    Row(verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        CircularProgressIndicator(modifier = Modifier.size(18.dp), color = Color.White)
                        Text(stringResource(R.string.connecting_to_opponent),
                            color = Color.White, style = MaterialTheme.typography.titleMedium)
                    }
                    // While lanHostAddress is null a pending message is shown. Once it is set, the
                    // address is formatted into the waiting message.
                    Text(s.lanHostAddress?.let { stringResource(R.string.lan_waiting_address, it) }
                        ?: stringResource(R.string.lan_address_pending),
                        color = Color.White.copy(alpha = 0.85f), style = MaterialTheme.typography.bodyMedium)
                }
                ConnectionState.FAILED -> Text(stringResource(R.string.connection_failed),
                    color = Color(0xFFFF6B6B), style = MaterialTheme.typography.titleMedium)
                // DISCONNECTED shows the lost-connection text only after gameStarted. A
                // disconnected state before the game begins shows nothing.
                ConnectionState.DISCONNECTED -> if (s.gameStarted) {
                    Text(stringResource(R.string.connection_lost),
                        color = Color(0xFFFF6B6B), style = MaterialTheme.typography.titleMedium)
                }
                else -> {}
            }
        }
        // Tożsamość rywala (awatar, nick i Elo).
        s.opponentProfile?.let { p ->
            Row(verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                AvatarCircle(p.avatarBase64, 32.dp)
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Text(p.name, color = Color.White, style = MaterialTheme.typography.titleSmall)
                    // The Elo value is passed as a format argument of the string resource and is
                    // not formatted here.
                    Text(stringResource(R.string.friends_elo_value, p.elo),
                        color = Color.White.copy(alpha = 0.65f),
                        style = MaterialTheme.typography.labelSmall)
                }
            }
        }
        // Ostrzeżenia: możliwe podszycie się rywala (czerwone) lub rywal niezweryfikowany (żółte).
        if (s.opponentUntrusted) {
            Text(stringResource(R.string.trust_impersonation), color = Color(0xFFFF6B6B),
                style = MaterialTheme.typography.bodyMedium)
        } else if (s.opponentUnverified) {
            Text(stringResource(R.string.trust_unverified), color = Color(0xFFFFC46B),
                style = MaterialTheme.typography.bodySmall)
        }

        // The row appears only when clockState is non-null. Black is always on the left and white
        // on the right, whatever the board orientation. A chip is highlighted only if running
        // equals its colour, so a null running value highlights neither.
        s.clockState?.let { clocks ->
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top) {
                ClockChip(stringResource(R.string.color_black), clocks.blackMillis, clocks.running == PieceColor.BLACK)
                ClockChip(stringResource(R.string.color_white), clocks.whiteMillis, clocks.running == PieceColor.WHITE)
            }
        }

        // Holds the king square of the side to move, only when that side is in check, and is
        // shared by the board highlight and the check text below. The board is flipped when
        // myColor is BLACK. It takes clicks only while the game is ONGOING, no promotion is
        // pending and, in network mode, the connection is CONNECTED.
        val checkedKing = if (ChessEngine.isInCheck(s.board, s.board.sideToMove)) s.board.kingSquare(s.board.sideToMove) else null
        // Plansza szachowa z zaznaczeniem, podpowiedziami ruchów, ostatnim ruchem i
        // zaznaczonym królem w szachu.
        ChessBoardView(
            board = s.board,
            selectedSquare = s.selectedSquare,
            legalTargets = s.legalTargetsFromSelected,
            checkedKingSquare = checkedKing,
            flipped = s.myColor == PieceColor.BLACK,
            onSquareClick = viewModel::onSquareClicked,
            lastMove = s.lastMove,
            enabled = s.status == GameStatus.ONGOING && s.pendingPromotion == null &&
                (s.mode != GameMode.VS_PLAYER_NETWORK || s.connectionState == ConnectionState.CONNECTED)
        )
        // Turn and check text appear only while ONGOING. Any other status is shown through
        // GameOverDialog instead.
        if (s.status == GameStatus.ONGOING) {
            // Branch order matters: aiThinking wins over everything else. Local play names the
            // colour to move, because both players share one device. Otherwise sideToMove is
            // compared with myColor. For example, in a network game with myColor BLACK and
            // sideToMove WHITE, the label is the opponent's turn.
            val turnLabel = when {
                s.aiThinking -> stringResource(R.string.ai_thinking)
                s.mode == GameMode.VS_PLAYER_LOCAL ->
                    if (s.board.sideToMove == PieceColor.WHITE) stringResource(R.string.turn_white) else stringResource(R.string.turn_black)
                s.board.sideToMove == s.myColor -> stringResource(R.string.your_turn)
                else -> stringResource(R.string.opponent_turn)
            }
            Row(verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The spinner is shown under the same condition that picks the AI-thinking label,
                // so the two always appear together.
                if (s.aiThinking) {
                    CircularProgressIndicator(modifier = Modifier.size(18.dp), color = Color.White)
                }
                Text(turnLabel, color = Color.White, style = MaterialTheme.typography.titleMedium)
            }
            // The check text reuses checkedKing, so it matches the king highlighted on the board.
            if (checkedKing != null) {
                Text(stringResource(R.string.check_indicator), color = Color(0xFFFF6B6B),
                    style = MaterialTheme.typography.titleMedium)
            }
        }
        // Przyciski remisu, poddania i czatu podczas trwającej partii sieciowej.
        if (s.mode == GameMode.VS_PLAYER_NETWORK && s.status == GameStatus.ONGOING) {
                // The two buttons share the row width equally through weight(1f). The chat button
                // sits below them at full width.
                Row(modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top) {
                    // Przycisk nieaktywny, dopóki wysłana oferta remisu czeka na odpowiedź.
                    GlassOutlinedButton(onClick = { viewModel.offerDraw() }, modifier = Modifier.weight(1f),
                        enabled = !s.drawOfferSentByMe) { Text(
                        if (s.drawOfferSentByMe) stringResource(R.string.draw_offer_waiting)
                        else stringResource(R.string.offer_draw), color = Color.White) }
                    // Poddanie natychmiastowe, bez potwierdzenia.
                    GlassOutlinedButton(onClick = { viewModel.resign() }, modifier = Modifier.weight(1f)) {
                        Text(stringResource(R.string.resign), color = Color.White) }
                }
                // markChatRead is called before the dialog opens, so the unread badge clears as
                // the chat is shown.
                ChatButton(unreadCount = s.unreadChatCount,
                    onClick = { viewModel.markChatRead(); showChat = true })
            }
        // This button is shown in every mode and state, and it calls onExit without notifying the
        // view model.
        GlassButton(onClick = onExit, modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.back), color = Color.White)
        }
    }

    // The piece colour comes from sideToMove. While pendingPromotion is set the board ignores
    // clicks, so this dialog's choose or cancel is the only way forward.
    if (s.pendingPromotion != null) {
        PromotionDialog(color = s.board.sideToMove, onChoose = viewModel::choosePromotion, onCancel = viewModel::cancelPromotion)
    }
    // This dialog stays open until the view model clears drawOfferFromOpponent in response to
    // respondToDrawOffer.
    if (s.drawOfferFromOpponent) {
        IncomingDrawOfferDialog(onAccept = { viewModel.respondToDrawOffer(true) },
            onDecline = { viewModel.respondToDrawOffer(false) })
    }
    // Dismissing the chat only resets the local flag. The messages remain in the view model state.
    if (showChat) {
        ChatDialog(messages = s.chatMessages, onSend = viewModel::sendChatMessage,
            onSendImage = viewModel::sendChatImage, onDismiss = { showChat = false })
    }
    // Any non-ONGOING status opens the dialog. onRematch restarts against the AI, and
    // onOfferRematch sends a network offer.
    if (s.status != GameStatus.ONGOING) {
        GameOverDialog(s.status, s, onRematch = { viewModel.rematchVsAi() }, onExit = onExit,
            onOfferRematch = { viewModel.offerRematch() })
    }
    // This dialog can stack on top of GameOverDialog. When opponentLeft is true, GameOverDialog
    // also drops its network rematch button.
    if (s.opponentLeft) {
        OpponentLeftDialog(onExit = onExit)
    }
    // Accepting or declining is delegated to the view model, which must clear
    // rematchOfferFromOpponent for the dialog to close.
    if (s.rematchOfferFromOpponent) {
        RematchOfferDialog(onAccept = { viewModel.acceptRematch() }, onDecline = { viewModel.declineRematch() })
    }
}

@Composable
private fun OpponentLeftDialog(onExit: () -> Unit) {
    // Dismissing this dialog by tapping outside or pressing back does the same as OK: it exits.
    val shape = RoundedCornerShape(uiCornerRadius)
    Dialog(onDismissRequest = onExit) {
        Column(
            modifier = Modifier.glass(shape).border(1.dp, panelBorder, shape).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(stringResource(R.string.opponent_left_title), color = Color.White, style = MaterialTheme.typography.titleLarge)
            Text(stringResource(R.string.opponent_left_text), color = Color.White.copy(alpha = 0.9f),
                style = MaterialTheme.typography.bodyLarge)
            GlassOutlinedButton(onClick = onExit, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.ok), color = Color.White)
            }
        }
    }
}

// Przychodząca oferta rewanżu od rywala: przyjęcie lub odrzucenie.
@Composable
private fun RematchOfferDialog(onAccept: () -> Unit, onDecline: () -> Unit) {
    val shape = RoundedCornerShape(uiCornerRadius)
    // Tapping outside or pressing back counts as declining the rematch offer.
    Dialog(onDismissRequest = onDecline) {
        Column(
            modifier = Modifier.glass(shape).border(1.dp, panelBorder, shape).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(stringResource(R.string.rematch_offer_title), color = Color.White, style = MaterialTheme.typography.titleLarge)
            Text(stringResource(R.string.rematch_offer_text), color = Color.White.copy(alpha = 0.9f),
                style = MaterialTheme.typography.bodyLarge)
            GlassButton(onClick = onAccept, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.rematch_accept), color = Color.White)
            }
            GlassOutlinedButton(onClick = onDecline, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.rematch_decline), color = Color.White)
            }
        }
    }
}

@Composable
private fun ChatButton(unreadCount: Int, onClick: () -> Unit) {
    // The Box overlays the unread badge on the button's top-end corner. The button itself is
    // aligned top-start.
    Box(contentAlignment = Alignment.TopStart) {
        GlassOutlinedButton(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.open_chat), color = Color.White)
        }
        // The badge appears only for positive counts. The number is shown in full without a cap
        // inside a 20 dp circle.
        if (unreadCount > 0) {
            Box(modifier = Modifier.align(Alignment.TopEnd).size(20.dp).clip(CircleShape)
                .background(chessGreen), contentAlignment = Alignment.Center) {
                Text(unreadCount.toString(), color = Color.White, fontSize = 11.sp)
            }
        }
    }
}

@Composable
private fun IncomingDrawOfferDialog(onAccept: () -> Unit, onDecline: () -> Unit) {
    // Dismissing the dialog is treated as declining the draw offer, so the offer never stays
    // unanswered.
    Dialog(onDismissRequest = onDecline) {
        val shape = RoundedCornerShape(uiCornerRadius)
        Column(
            modifier = Modifier.glass(shape).border(1.dp, panelBorder, shape).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(stringResource(R.string.draw_offer_received_title), color = Color.White,
                style = MaterialTheme.typography.titleLarge)
            Text(stringResource(R.string.draw_offer_received_text), color = Color.White.copy(alpha = 0.9f),
                style = MaterialTheme.typography.bodyLarge)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top) {
                GlassButton(onClick = onAccept, modifier = Modifier.weight(1f)) {
                    Text(stringResource(R.string.draw_accept), color = Color.White)
                }
                GlassOutlinedButton(onClick = onDecline, modifier = Modifier.weight(1f)) {
                    Text(stringResource(R.string.draw_decline), color = Color.White)
                }
            }
        }
    }
}

// Okno końca partii z opisem wyniku i opcjami: rewanż (vs SI / rewanż u człowieka / wyjście).
@Composable
private fun GameOverDialog(status: GameStatus, state: GameUiState, onRematch: () -> Unit, onExit: () -> Unit,
                           onOfferRematch: () -> Unit = {}) {
    // The colour names are resolved once and reused as the winner argument in the messages below.
    val white = stringResource(R.string.color_white)
    val black = stringResource(R.string.color_black)
    val message = when (status) {
        // The winner is the opposite of sideToMove, because the mated side is the one to move. For
        // example, if sideToMove is WHITE, the message names black.
        GameStatus.CHECKMATE -> stringResource(R.string.checkmate_winner, if (state.board.sideToMove == PieceColor.WHITE) black else white)
        GameStatus.STALEMATE -> stringResource(R.string.stalemate)
        GameStatus.DRAW_50_MOVES -> stringResource(R.string.draw_50_moves)
        GameStatus.DRAW_REPETITION -> stringResource(R.string.draw_repetition)
        GameStatus.DRAW_MATERIAL -> stringResource(R.string.draw_material)
        GameStatus.DRAW_AGREEMENT -> stringResource(R.string.draw_agreement)
        // Timeout and resignation name the opposite of the losing side. If timedOutSide or
        // resignedSide is null or BLACK, white is named as the winner.
        GameStatus.TIMEOUT -> stringResource(R.string.timeout_winner, if (state.timedOutSide == PieceColor.WHITE) black else white)
        GameStatus.RESIGNATION -> stringResource(R.string.resignation_winner, if (state.resignedSide == PieceColor.WHITE) black else white)
        // ONGOING returns before any dialog is built. The caller already guards against this, but
        // the branch keeps the when exhaustive.
        GameStatus.ONGOING -> return
    }
    Dialog(onDismissRequest = onExit) {
        val shape = RoundedCornerShape(uiCornerRadius)
        Column(
            modifier = Modifier.glass(shape).border(1.dp, panelBorder, shape).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(stringResource(R.string.game_over_title), color = Color.White, style = MaterialTheme.typography.titleLarge)
            Text(message, color = Color.White.copy(alpha = 0.9f), style = MaterialTheme.typography.bodyLarge)
            // VS_AI gets an immediate rematch. A network game with the opponent still present gets
            // either an offer button or a waiting text once an offer is sent. Local play, and a
            // network game the opponent has left, get only the back-to-menu button.
            when {
                state.mode == GameMode.VS_AI ->
                    GlassButton(onClick = onRematch, modifier = Modifier.fillMaxWidth()) {
                        Text(stringResource(R.string.rematch), color = Color.White)
                    }
                state.mode == GameMode.VS_PLAYER_NETWORK && !state.opponentLeft -> {
                    if (state.rematchOfferedByMe) {
                        Text(stringResource(R.string.rematch_waiting), color = Color.White.copy(alpha = 0.8f),
                            style = MaterialTheme.typography.bodyMedium)
                    } else {
                        GlassButton(onClick = onOfferRematch, modifier = Modifier.fillMaxWidth()) {
                            Text(stringResource(R.string.rematch), color = Color.White)
                        }
                    }
                }
            }
            GlassOutlinedButton(onClick = onExit, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.back_to_menu), color = Color.White)
            }
        }
    }
}

/**
 * One year expressed in seconds, 31,536,000. ClockChip shows a clock at or above this value as
 * unlimited.
 */
private const val NO_LIMIT_THRESHOLD_SECONDS = 60L * 60L * 24L * 365L

// Pastylka zegara (czas strony). Większa i w pełnej bieli, gdy zegar tej strony chodzi.
@Composable
private fun ClockChip(label: String, millis: Long, highlighted: Boolean) {
    // Integer division drops the remaining milliseconds, so 59,999 ms shows as 0:59 and never
    // rounds up.
    val seconds = millis / 1000
    // For example, 300,000 ms gives 300 s, shown as 5:00. 3,725,000 ms gives 3,725 s, shown as
    // 62:05, because minutes are not carried into hours. Negative millis are not clamped.
    val text = if (seconds >= NO_LIMIT_THRESHOLD_SECONDS) {
        "$label: ∞"
    } else {
        val min = seconds / 60
        val sec = seconds % 60
        "$label: %d:%02d".format(min, sec)
    }
    // The running side's chip uses full white and the larger titleLarge style. The other chip is
    // dimmed to 70% alpha and uses titleMedium.
    GlassCard {
        Text(
            text, color = if (highlighted) Color.White else Color.White.copy(alpha = 0.7f),
            style = if (highlighted) MaterialTheme.typography.titleLarge else MaterialTheme.typography.titleMedium
        )
    }
}
