/*
 * AppRoot is the root screen: a three-tab scaffold that turns share, clipboard and history events
 * into a pending LoadEvent and switches to the translate tab to show it. The activity holds
 * observable states for shared text, shared image, clipboard auto-load and clipboard offer.
 * Effects keyed on those values copy each one into local state and then reset the activity value
 * to null, so it is handled once. TranslateScreen clears the pending load through onLoadConsumed.
 * The saved clipAction setting decides whether a clipboard offer appears as a dialog or a banner.
 */
package com.sellevia.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable
fun AppRoot(activity: MainActivity) {
    val context = LocalContext.current
    // Tab index: 0 is translate, 1 is history and 2 is settings.
    var tab by remember { mutableIntStateOf(0) }
    // Pending text for TranslateScreen; it stays set until that screen calls onLoadConsumed.
    var load by remember { mutableStateOf<LoadEvent?>(null) }
    // Tapping tab 0 or 1 increments this counter, so SettingsScreen gets a new value on the next
    // visit after such a tap; repeated taps on the settings tab leave it unchanged.
    var settingsKey by remember { mutableIntStateOf(0) }
    // Keeps each tab's saveable state under its tab index, so a tab's state comes back when the
    // user switches back to it.
    val tabStates = rememberSaveableStateHolder()

    // 分享入口
    val shared = activity.sharedText.value
    // Resetting sharedText to null after copying it stops the same share from being loaded again;
    // the true flag matches the dialog's "AI 总结/翻译" button.
    LaunchedEffect(shared) {
        if (shared != null) {
            load = LoadEvent(shared, true)
            activity.sharedText.value = null
            tab = 0
        }
    }

    val sharedImageUri = activity.sharedImageUri.value
    // Only switches tabs; the URI stays set until TranslateScreen calls onShareImageConsumed.
    LaunchedEffect(sharedImageUri) {
        if (sharedImageUri != null) {
            tab = 0
        }
    }

    val autoLoad = activity.clipAutoLoad.value
    LaunchedEffect(autoLoad) {
        if (autoLoad != null) {
            load = autoLoad
            activity.clipAutoLoad.value = null
            tab = 0
            toast(context, "已自动填入剪贴板内容并翻译")
        }
    }

    val clip = activity.clipOffer.value
    // Settings are read again on every recomposition; a clipAction other than "dialog" or "banner"
    // shows neither prompt.
    val settings = Store.loadSettings()
    if (clip != null && settings.clipAction == "dialog") {
        // Every exit, including dismissal, calls markClipHandled(clip) with the offered text.
        AlertDialog(
            onDismissRequest = { activity.markClipHandled(clip) },
            icon = { Text("📋") },
            title = { Text("检测到新的复制内容") },
            text = {
                Column {
                    Text(
                        clip,
                        modifier = Modifier.fillMaxWidth()
                            .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f), RoundedCornerShape(10.dp))
                            .padding(12.dp),
                        maxLines = 6,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            },
            confirmButton = {
                Button(onClick = {
                    activity.markClipHandled(clip)
                    load = LoadEvent(clip, true)
                    tab = 0
                }) { Text("AI 总结/翻译") }
            },
            dismissButton = {
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    // The false flag is the translate-only path, as opposed to the true flag on
                    // the AI button.
                    TextButton(onClick = {
                        activity.markClipHandled(clip)
                        load = LoadEvent(clip, false)
                        tab = 0
                    }) { Text("只翻译") }
                    // Ignoring marks the offer handled without creating a load.
                    TextButton(onClick = { activity.markClipHandled(clip) }) { Text("忽略") }
                }
            }
        )
    }

    Scaffold(
        bottomBar = {
            NavigationBar {
                NavigationBarItem(
                    selected = tab == 0,
                    onClick = {
                        tab = 0
                        settingsKey++
                        // 这里不强制清空，保留用户上次输入
                    },
                    icon = { Text("译") }, label = { Text("翻译") }
                )
                NavigationBarItem(
                    selected = tab == 1,
                    onClick = {
                        tab = 1
                        settingsKey++
                    },
                    icon = { Text("史") }, label = { Text("历史") }
                )
                NavigationBarItem(
                    selected = tab == 2,
                    onClick = { tab = 2 },
                    icon = { Text("设") }, label = { Text("设置") }
                )
            }
        }
    ) { pad ->
        tabStates.SaveableStateProvider(tab) { when (tab) {
            0 -> TranslateScreen(
                padding = pad,
                load = load,
                onLoadConsumed = { load = null },
                clipBanner = if (settings.clipAction == "banner") activity.clipOffer.value else null,
                onClipBannerAi = {
                    val text = activity.clipOffer.value
                    activity.markClipHandled(text)
                },
                onClipBannerDismiss = { text -> activity.markClipHandled(text) },
                shareImageUri = activity.sharedImageUri.value,
                onShareImageConsumed = { activity.sharedImageUri.value = null }
            )
            // A tapped history entry is reloaded with its stored result h.dst as the third
            // argument, then the view moves to the translate tab.
            1 -> LibraryScreen(pad) { h ->
                load = LoadEvent(h.src, false, h.dst)
                tab = 0
            }
            2 -> SettingsScreen(pad, settingsKey)
        } }
    }
}
