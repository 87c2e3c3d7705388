/*
 * Draws the input row of the translation screen: a speaker button that reads the current input
 * aloud in the source language, and a chip showing a single character that opens or closes the
 * token bar. The chip shares showInputTokens with whatever shows the bar. It also shares
 * selectedInputWord, the dictionary loading flag and the entry with selectWord, so an automatic
 * first-word pick here fills the same states the token column later reads.
 */
package com.sellevia.app

import android.content.Context
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.unit.dp

/**
 * inputTokens is a plain list captured at construction, so it does not change while this instance
 * is used.
 */
class TranslateScreenInputRow(
    private val ctx: Context,
    private val inputTokens: List<String>,
    private val haptic: HapticFeedback,
    private val input: MutableState<String>,
    private val source: MutableState<String>,
    private val showInputTokens: MutableState<Boolean>,
    private val selectedInputWord: MutableState<String?>,
    private val inputDictLoading: MutableState<Boolean>,
    private val inputDictEntry: MutableState<DictResult?>
) {
    @Composable
    fun AnimatedVisibilityScope.Content() {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The lambda reads input.value and source.value when tapped, so it speaks the text as
            // it is at that moment, even after edits since the last recomposition.
            IconButton(
                onClick = { Tts.speak(ctx, input.value, source.value) },
                modifier = Modifier.size(32.dp)
            ) {
                Icon(Icons.Filled.VolumeUp, contentDescription = "播放原文")
            }
            Surface(
                onClick = {
                    showInputTokens.value = !showInputTokens.value
                    // Opening the token bar selects the first word when none is selected yet
                    if (showInputTokens.value && inputTokens.isNotEmpty() && selectedInputWord.value == null) {
                        // The toggle flips before this check, so the state tested is the new one.
                        // Closing the bar skips selection. Opening it with tokens ["a", "b"] and
                        // no selection passes inputTokens[0], "a", to selectWord. Opening it with
                        // no tokens selects nothing.
                        selectWord(selectedInputWord, inputDictLoading, inputDictEntry, source, inputTokens[0], haptic)
                    }
                },
                shape = RoundedCornerShape(8.dp),
                color = if (showInputTokens.value) MaterialTheme.colorScheme.primaryContainer else Color.Transparent,
                modifier = Modifier.padding(horizontal = 2.dp)
            ) {
                // While the bar is open, the chip gets a primaryContainer background and a primary
                // text tint. While closed, it is transparent with onSurface text.
                val tint = if (showInputTokens.value) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface
                Text(
                    text = "文",
                    color = tint,
                    style = MaterialTheme.typography.labelSmall,
                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 6.dp)
                )
            }
        }
    }
}
