/*
 * Holds reusable button labels as top-level composable lambdas. Their RowScope receiver matches a
 * row-based content slot such as Material3 Button's, so callers can pass them directly. Each one
 * resolves its string resource while composing, so the text follows the current locale and
 * configuration.
 */
package com.example.chessapp.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.example.chessapp.R

/**
 * With no style argument, Text uses the surrounding text style, unlike the titleMedium labels
 * below.
 */
internal val resignLambda: @Composable RowScope.() -> Unit = { Text(text = stringResource(id = R.string.resign), color = Color.White) }

/**
 * titleMedium is read from MaterialTheme during composition, so it follows whichever theme
 * encloses the button.
 */
internal val backToMenuLambda: @Composable RowScope.() -> Unit = { Text(text = stringResource(id = R.string.back_to_menu), color = Color.White, style = MaterialTheme.typography.titleMedium) }

internal val backToMenuShortLambda: @Composable RowScope.() -> Unit = { Text(text = stringResource(id = R.string.back_to_menu_short), color = Color.White, style = MaterialTheme.typography.titleMedium) }

internal val rematchAcceptLambda: @Composable RowScope.() -> Unit = { Text(text = stringResource(id = R.string.rematch_accept), color = Color.White, style = MaterialTheme.typography.titleMedium) }

internal val rematchDeclineLambda: @Composable RowScope.() -> Unit = { Text(text = stringResource(id = R.string.rematch_decline), color = Color.White, style = MaterialTheme.typography.titleMedium) }

/**
 * Uses the same unstyled white text as resignLambda, as do the accept and decline labels.
 */
internal val chatButtonLambda: @Composable RowScope.() -> Unit = { Text(text = stringResource(id = R.string.chat_button), color = Color.White) }

internal val acceptLambda: @Composable RowScope.() -> Unit = { Text(text = stringResource(id = R.string.accept), color = Color.White) }

internal val declineLambda: @Composable RowScope.() -> Unit = { Text(text = stringResource(id = R.string.decline), color = Color.White) }

internal val playAgainLambda: @Composable RowScope.() -> Unit = { Text(text = stringResource(id = R.string.play_again), color = Color.White, style = MaterialTheme.typography.titleMedium) }

internal val rematchOfferLambda: @Composable RowScope.() -> Unit = { Text(text = stringResource(id = R.string.rematch_offer), color = Color.White, style = MaterialTheme.typography.titleMedium) }

/**
 * Renders exactly what backToMenuShortLambda renders: the same string resource, color and style.
 */
internal val backToMenuShortAltLambda: @Composable RowScope.() -> Unit = { Text(text = stringResource(id = R.string.back_to_menu_short), color = Color.White, style = MaterialTheme.typography.titleMedium) }
