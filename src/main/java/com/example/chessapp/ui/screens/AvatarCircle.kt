package com.example.chessapp.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import com.example.chessapp.ui.components.decodeImage
import com.example.chessapp.ui.theme.chessGreen

// Round avatar; a plain green circle when there is no decodable image.
@Composable
fun AvatarCircle(base64: String?, size: Dp) {
    val img = remember(base64) { decodeImage(base64) }
    val m = Modifier.size(size).clip(CircleShape)
    if (img != null) Image(img, null, m, contentScale = ContentScale.Crop) else Box(m.background(chessGreen))
}
