/*
 * Builds the settings and about screen: app info with its version, a source-code link, a
 * collapsible online-play diagnostics card, and toggles for location sharing, radio music and
 * sound effects. Each toggle keeps a local Compose state that is seeded once and written back to
 * its store on change: SyncSettings for location, SoundManager for audio. Location can only be
 * switched on through the permission requester, whose result updates both the state and the
 * settings. A timer bumps a tick every few seconds, which forces NetworkRequirements.check to run
 * again and refresh the diagnostics.
 */
package com.example.chessapp.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.chessapp.R
import com.example.chessapp.audio.RadioState
import com.example.chessapp.audio.SoundManager
import com.example.chessapp.network.AppPermissions
import com.example.chessapp.network.DisconnectReason
import com.example.chessapp.network.NetworkLog
import com.example.chessapp.network.NetworkRequirements
import com.example.chessapp.settings.SyncSettings
import com.example.chessapp.ui.components.GlassCard
import com.example.chessapp.ui.components.GlassOutlinedButton
import com.example.chessapp.ui.components.GlassScaffold
import com.example.chessapp.ui.components.rememberPermissionRequester
import com.example.chessapp.ui.theme.chessGreen
import kotlinx.coroutines.delay

@Composable
fun SettingsScreen(onBack: () -> Unit) {
    // Seeded from SoundManager only on first composition, so later changes made elsewhere are not
    // picked up here; the toggle callbacks keep this state and SoundManager in step by writing
    // both.
    var musicOn by remember { mutableStateOf(SoundManager.musicEnabled) }
    var sfxOn by remember { mutableStateOf(SoundManager.sfxEnabled) }
    val context = LocalContext.current

    // Computed once per composition; if the lookup throws or versionName is null, the dash is
    // shown instead.
    val version = remember {
        try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "—"
        } catch (e: Exception) { "—" }
    }

    // геолокацию по-настоящему включаем только после системного запроса разрешения
    val settings = remember { SyncSettings(context) }
    // Starts from the stored value; it becomes true only through the requester's onResult, never
    // directly from the switch.
    var shareLocation by remember { mutableStateOf(settings.shareLocation) }
    // Returns a function; calling it (from the location toggle below) starts the request, and the
    // granted flag then lands in onResult.
    val requestLocation = rememberPermissionRequester(
        spec = AppPermissions.location,
        title = stringResource(R.string.location_permission_title),
        text = stringResource(R.string.location_permission_text),
        // результат запроса — в состояние и в настройки
        onResult = { granted ->
            shareLocation = granted
            settings.shareLocation = granted
        },
    )

    // живое состояние требований к онлайн-игре: пересчитывается каждые 3 секунды
    var statusTick by remember { mutableStateOf(0) }
    // Keyed on statusTick, so the check runs again exactly when the tick changes and is reused
    // across other recompositions.
    val status = remember(statusTick) { NetworkRequirements.check(context) }
    // Keyed on Unit, so the loop starts once when the screen enters composition and is not
    // restarted by recomposition; leaving the screen cancels the coroutine, which is the only way
    // this infinite loop ends.
    LaunchedEffect(Unit) {
        while (true) {
            delay(3000)
            statusTick++
        }
    }

    // onBack is handed straight to the scaffold, so this screen has no back handling of its own.
    GlassScaffold(title = stringResource(R.string.nav_about), onBack = onBack) {
        GlassCard(modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.app_title), color = Color.White,
                style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.height(6.dp))
            Text(stringResource(R.string.settings_description),
                color = Color.White.copy(alpha = 0.85f),
                style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.height(6.dp))
            // The version from above is substituted into the formatted string resource.
            Text(stringResource(R.string.settings_version, version),
                color = Color.White.copy(alpha = 0.6f),
                style = MaterialTheme.typography.bodySmall)
        }

        // Remembered per context so the click lambda is not rebuilt on every recomposition; it
        // fires a VIEW intent for the fixed URL.
        val openRepo = remember(context) {
            {
                context.startActivity(
                    Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://repo.example/sources"))
                )
            }
        }
        // The whole card is the click target, not just its text.
        GlassCard(modifier = Modifier.fillMaxWidth().clickable { openRepo() }) {
            Text(stringResource(R.string.settings_source_code), color = Color.White,
                style = MaterialTheme.typography.titleMedium)
            Text(stringResource(R.string.settings_source_code_subtitle),
                color = Color.White.copy(alpha = 0.8f),
                style = MaterialTheme.typography.bodySmall)
        }

        // диагностика онлайн-игры: что именно мешает (разрешения, bluetooth, wi-fi,
        // уведомления), переход в настройки приложения и копирование журнала сети
        GlassCard(modifier = Modifier.fillMaxWidth()) {
            // Starts collapsed and lives only as long as this card is composed, so leaving the
            // screen collapses it again.
            var expanded by remember { mutableStateOf(false) }
            Row(
                Modifier.fillMaxWidth().clickable { expanded = !expanded },
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                // weight(1f) gives this column all spare width, which keeps the arrow pinned to
                // the right edge.
                Column(Modifier.weight(1f)) {
                    Text(stringResource(R.string.permissions_card_title),
                        color = Color.White, style = MaterialTheme.typography.titleMedium)
                    // Both the message and its colour follow status.onlineBlocked, so they always
                    // agree with the check's latest result.
                    Text(
                        stringResource(
                            if (status.onlineBlocked) R.string.permissions_card_blocked
                            else R.string.permissions_card_ok
                        ),
                        color = if (status.onlineBlocked) Color(0xFFFF6B6B)
                        else Color(0xFF7BE495),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                Text(if (expanded) "▲" else "▼", color = Color.White.copy(alpha = 0.8f))
            }
            // Everything below is composed only while expanded, so the lastReason flow is
            // collected only while the card is open.
            if (expanded) {
                // причина последнего разрыва, если она известна
                val lastReason by NetworkLog.lastReason
                    .collectAsState()
                // NONE means no known cause, and the line is hidden in that case.
                if (lastReason != DisconnectReason.NONE) {
                    Text(
                        stringResource(R.string.diag_last_reason, lastReason.userText),
                        color = Color(0xFFFFC46B),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                RequirementRow(status.permissionsGranted,
                    stringResource(R.string.requirement_permissions))
                // Passes only when both flags are true; for example, supported hardware with
                // Bluetooth turned off shows ✗.
                RequirementRow(status.bluetoothSupported && status.bluetoothOn,
                    stringResource(R.string.requirement_bluetooth))
                RequirementRow(status.wifiConnected,
                    stringResource(R.string.requirement_wifi))
                RequirementRow(status.notificationsGranted,
                    stringResource(R.string.requirement_notifications))
                Text(stringResource(R.string.permissions_card_hint),
                    color = Color.White.copy(alpha = 0.7f),
                    style = MaterialTheme.typography.bodySmall)
                // Opens the system details page for this app's own package, where the user can
                // grant the missing permissions.
                val openAppSettings = remember(context) {
                    {
                        context.startActivity(
                            Intent(
                                android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:${context.packageName}"),
                            )
                        )
                    }
                }
                GlassOutlinedButton(onClick = openAppSettings, modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(R.string.open_app_settings), color = Color.White)
                }
                // Copies the current network log to the clipboard; a blank log is replaced with
                // placeholder text so the copied clip is never empty.
                val copyLog = remember(context) {
                    {
                        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE)
                            as ClipboardManager
                        cm.setPrimaryClip(
                            ClipData.newPlainText(
                                "network log",
                                NetworkLog.asText().ifBlank { "журнал пуст" },
                            )
                        )
                    }
                }
                GlassOutlinedButton(onClick = copyLog, modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(R.string.copy_log), color = Color.White)
                }
            }
        }

        // Location sharing card; the switch shows shareLocation, which is true only after a
        // granted request.
        GlassCard(modifier = Modifier.fillMaxWidth()) {
            SettingToggle(
                title = stringResource(R.string.settings_share_location),
                subtitle = stringResource(R.string.settings_share_location_subtitle),
                checked = shareLocation,
                onCheckedChange = { wantOn ->
                    if (wantOn) {
                        // включается только через системный запрос разрешения
                        requestLocation()
                    } else {
                        // Turning the switch off needs no permission, so state and settings are
                        // cleared directly.
                        shareLocation = false
                        settings.shareLocation = false
                    }
                },
            )
        }

        // Audio card: music on/off, its stream status, and sound effects.
        GlassCard(modifier = Modifier.fillMaxWidth()) {
            SettingToggle(
                title = stringResource(R.string.settings_radio),
                subtitle = stringResource(R.string.settings_radio_subtitle),
                checked = musicOn,
                onCheckedChange = {
                    musicOn = it
                    SoundManager.musicEnabled = it
                }
            )
            // при включённом радио показываем подключение или ошибку потока
            val radioState by SoundManager.radioState.collectAsState()
            // Status text appears only while music is on, and only for CONNECTING or ERROR; any
            // other radio state shows nothing.
            if (musicOn) {
                val statusText = when (radioState) {
                    RadioState.CONNECTING -> stringResource(R.string.settings_radio_connecting)
                    RadioState.ERROR -> stringResource(R.string.settings_radio_error)
                    else -> null
                }
                if (statusText != null) {
                    Text(statusText, color = Color.White.copy(alpha = 0.6f),
                        style = MaterialTheme.typography.bodySmall)
                }
            }
            Spacer(Modifier.height(12.dp))
            // Same pattern as the music toggle: local state for the UI, SoundManager for the
            // effect.
            SettingToggle(
                title = stringResource(R.string.settings_sfx),
                subtitle = stringResource(R.string.settings_sfx_subtitle),
                checked = sfxOn,
                onCheckedChange = {
                    sfxOn = it
                    SoundManager.sfxEnabled = it
                }
            )
        }
    }
}

/**
 * Stateless row with a title, an optional subtitle and a switch. The switch shows only what the
 * caller passes in checked, so onCheckedChange must update that value, or the switch stays where
 * it was.
 */
@Composable
private fun SettingToggle(
    title: String,
    subtitle: String? = null,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    Row(
        Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Column {
            Text(title, color = Color.White, style = MaterialTheme.typography.titleMedium)
            // A null subtitle leaves just the title in the column.
            if (subtitle != null) {
                Text(subtitle, color = Color.White.copy(alpha = 0.6f),
                    style = MaterialTheme.typography.bodySmall)
            }
        }
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            colors = SwitchDefaults.colors(
                checkedThumbColor = Color.White,
                checkedTrackColor = chessGreen,
                uncheckedThumbColor = Color.White.copy(alpha = 0.7f),
                uncheckedTrackColor = Color.White.copy(alpha = 0.15f),
            ),
        )
    }
}

/**
 * One diagnostics line: a check or cross mark, coloured by granted, followed by the requirement
 * text.
 */
@Composable
private fun RequirementRow(granted: Boolean, text: String) {
    Row(verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(if (granted) "✓" else "✗",
            color = if (granted) Color(0xFF7BE495) else Color(0xFFFF6B6B))
        Text(text, color = Color.White.copy(alpha = 0.9f),
            style = MaterialTheme.typography.bodyMedium)
    }
}
