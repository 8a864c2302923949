package com.example.chessapp.ui.theme

import androidx.compose.foundation.background
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

val chessGreen = Color(0xFF2E9E5B)
val panelBorder = Color.White.copy(alpha = 0.25f)
val uiCornerRadius: Dp = 16.dp

// Frosted panel: a dark translucent base (keeps dialogs readable) under a white tint.
fun Modifier.glass(shape: Shape): Modifier =
    clip(shape).background(Color(0xCC14302A)).background(Color.White.copy(alpha = 0.10f))
