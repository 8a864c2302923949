package com.example.chessapp.ui.components

import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.*
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.*
import androidx.compose.foundation.shape.*
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.*
import androidx.compose.ui.draw.*
import androidx.compose.ui.graphics.*
import androidx.compose.ui.platform.*
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.*
import androidx.compose.ui.window.Dialog
import androidx.core.content.ContextCompat
import com.example.chessapp.R
import com.example.chessapp.engine.*
import com.example.chessapp.ui.theme.*
import com.example.chessapp.viewmodel.ChatMessage

@Composable
fun GlassScaffold(title: String, onBack: () -> Unit, content: @Composable ColumnScope.() -> Unit) =
    CompositionLocalProvider(LocalContentColor provides Color.White) {
        Column(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color(0xFF0F3329), Color(0xFF0B1A2E))))
            .safeDrawingPadding()) {
            Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.back)) }
                Text(title, style = MaterialTheme.typography.titleLarge)
            }
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
                Arrangement.spacedBy(12.dp), content = content)
        }
    }

private val shape @Composable get() = RoundedCornerShape(uiCornerRadius)

@Composable
fun GlassCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) =
    Column(modifier.glass(shape).border(1.dp, panelBorder, shape).padding(16.dp), content = content)

@Composable
fun GlassButton(onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true,
                content: @Composable RowScope.() -> Unit) =
    Button(onClick, modifier.alpha(if (enabled) 1f else 0.5f), enabled, shape,
        ButtonDefaults.buttonColors(chessGreen, Color.White, chessGreen, Color.White), content = content)

@Composable
fun GlassOutlinedButton(onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true,
                        content: @Composable RowScope.() -> Unit) =
    OutlinedButton(onClick, modifier.alpha(if (enabled) 1f else 0.5f), enabled, shape,
        ButtonDefaults.outlinedButtonColors(Color.Transparent, Color.White, Color.Transparent, Color.White),
        border = BorderStroke(1.dp, panelBorder), content = content)

@Composable
private fun GlassDialog(onDismiss: () -> Unit, title: String, content: @Composable ColumnScope.() -> Unit) =
    Dialog(onDismiss) {
        Column(Modifier.glass(shape).border(1.dp, panelBorder, shape).padding(20.dp), Arrangement.spacedBy(14.dp)) {
            Text(title, color = Color.White, style = MaterialTheme.typography.titleLarge)
            content()
        }
    }

@Composable
private fun Label(id: Int) = Text(stringResource(id), color = Color.White)

/** Base64 image → ImageBitmap; null when absent or undecodable. */
internal fun decodeImage(b64: String?): ImageBitmap? = runCatching {
    val bytes = Base64.decode(b64!!, Base64.DEFAULT)
    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)!!.asImageBitmap()
}.getOrNull()

private fun glyph(t: PieceType, black: Boolean) = "${"♔♕♖♗♘♙♚♛♜♝♞♟"[t.ordinal + if (black) 6 else 0]}"

// White piece: a white filled glyph (hidden from semantics) under the black outline glyph.
@Composable
private fun PieceGlyph(p: Piece, size: TextUnit) = Box(contentAlignment = Alignment.Center) {
    val black = p.color == PieceColor.BLACK
    if (!black) Text(glyph(p.type, true), Modifier.clearAndSetSemantics {}, Color.White, size)
    Text(glyph(p.type, black), color = Color.Black, fontSize = size)
}

/** 8×8 board, cells tagged "sq0".."sq63" (0 = a1). Flipped: rank 1 on top, file h on the left. */
@Composable
fun ChessBoardView(board: Board, selectedSquare: Int?, legalTargets: List<Int>, checkedKingSquare: Int?,
                   flipped: Boolean, onSquareClick: (Int) -> Unit, lastMove: Move?, enabled: Boolean) =
    BoxWithConstraints(Modifier.fillMaxWidth().aspectRatio(1f).clip(RoundedCornerShape(8.dp))) {
        val size = with(LocalDensity.current) { (maxWidth * 0.1f).toSp() }
        Column {
            for (row in 0..7) Row(Modifier.weight(1f)) {
                for (col in 0..7) {
                    val rank = if (flipped) row else 7 - row
                    val file = if (flipped) 7 - col else col
                    val sq = rank * 8 + file
                    val tint = when (sq) {
                        checkedKingSquare -> Color(0xCCE53935)
                        selectedSquare -> Color(0x99F6F669)
                        lastMove?.from, lastMove?.to -> Color(0x66F6F669)
                        else -> Color.Transparent
                    }
                    Box(Modifier.weight(1f).fillMaxHeight()
                        .background(if ((rank + file) % 2 == 1) Color(0xFFEEEED2) else Color(0xFF769656))
                        .background(tint).testTag("sq$sq").clickable(enabled) { onSquareClick(sq) },
                        contentAlignment = Alignment.Center) {
                        board[sq]?.let { PieceGlyph(it, size) }
                        // A dot on each legal target.
                        if (sq in legalTargets) Box(Modifier.fillMaxSize(0.3f).clip(CircleShape).background(Color(0x66000000)))
                    }
                }
            }
        }
    }

@Composable
fun PromotionDialog(color: PieceColor, onChoose: (PieceType) -> Unit, onCancel: () -> Unit) =
    GlassDialog(onCancel, stringResource(R.string.promotion_title)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            for (t in PieceType.entries.slice(1..4)) GlassButton({ onChoose(t) }, Modifier.weight(1f)) { PieceGlyph(Piece(t, color), 28.sp) }
        }
    }

@Composable
fun ChatDialog(messages: List<ChatMessage>, onSend: (String) -> Unit, onSendImage: (Uri) -> Unit,
               onDismiss: () -> Unit) {
    var text by remember { mutableStateOf("") }
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { it?.let(onSendImage) }
    GlassDialog(onDismiss, stringResource(R.string.chat_title)) {
        LazyColumn(Modifier.heightIn(max = 320.dp), reverseLayout = true, verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Mine on the right in green, theirs on the left.
            items(messages.asReversed()) { m ->
                Column(Modifier.fillMaxWidth().padding(start = if (m.fromMe) 48.dp else 0.dp, end = if (m.fromMe) 0.dp else 48.dp)
                    .background(if (m.fromMe) chessGreen else Color.White.copy(0.15f), shape).padding(8.dp)) {
                    m.text?.let { Text(it, color = Color.White) }
                    remember(m.imageBase64) { decodeImage(m.imageBase64) }?.let { Image(it, null) }
                }
            }
        }
        OutlinedTextField(text, { text = it }, placeholder = { Text(stringResource(R.string.chat_hint)) },
            colors = OutlinedTextFieldDefaults.colors(Color.White, Color.White, focusedBorderColor = chessGreen))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            GlassButton({ if (text.isNotBlank()) onSend(text.trim()).also { text = "" } }, Modifier.weight(1f)) {
                Label(R.string.chat_send)
            }
            GlassOutlinedButton({ pick.launch("image/*") }, Modifier.weight(1f)) { Label(R.string.chat_image) }
        }
    }
}

/** All granted → onResult(true); else rationale dialog → system request → onResult(all granted). */
@Composable
fun rememberPermissionRequester(spec: Array<String>, title: String, text: String,
                                onResult: (Boolean) -> Unit): () -> Unit {
    val ctx = LocalContext.current
    val result by rememberUpdatedState(onResult)
    var asking by remember { mutableStateOf(false) }
    fun granted(p: String) = ContextCompat.checkSelfPermission(ctx, p) == PackageManager.PERMISSION_GRANTED
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { r ->
        result(spec.all { r[it] == true || granted(it) })
    }
    val cancel = { asking = false; result(false) }
    if (asking) GlassDialog(cancel, title) {
        Text(text, color = Color.White.copy(0.9f), style = MaterialTheme.typography.bodyLarge)
        GlassButton({ asking = false; launcher.launch(spec) }, Modifier.fillMaxWidth()) { Label(R.string.permission_continue) }
        GlassOutlinedButton(cancel, Modifier.fillMaxWidth()) { Label(R.string.cancel) }
    }
    return { if (spec.all(::granted)) result(true) else asking = true }
}
