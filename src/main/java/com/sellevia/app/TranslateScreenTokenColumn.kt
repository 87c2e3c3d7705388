/*
 * Shows the token picker beneath the input: a hint label, a SegmentedWordsBar built from the input
 * tokens and given the current selection, and a DictionaryCard once a word is selected. Both the
 * bar and the card read the same selectedInputWord, inputDictEntry and inputDictLoading states
 * that selectWord writes. Because of this, a pick made here or by the input row's automatic
 * first-word choice shows up in both. The lambda handed to DictionaryCard clears the selection,
 * which removes the card on the next recomposition.
 */
package com.sellevia.app

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.unit.dp

class TranslateScreenTokenColumn(
    private val inputTokens: List<String>,
    private val haptic: HapticFeedback,
    private val selectedInputWord: MutableState<String?>,
    private val inputDictLoading: MutableState<Boolean>,
    private val inputDictEntry: MutableState<DictResult?>,
    private val source: MutableState<String>
) {
    @Composable
    fun AnimatedVisibilityScope.Content() {
        Column(
            modifier = Modifier.padding(vertical = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                "原文分词（滑动选择单词，可查词典与朗读）：",
                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f),
                style = MaterialTheme.typography.labelSmall,
                modifier = Modifier.padding(bottom = 6.dp)
            )
            // A chosen token goes through selectWord, the same path the input row
            // uses to pick the first word automatically.
            SegmentedWordsBar(
                inputTokens,
                selectedInputWord.value,
                {
                    // it is the token the bar reports, passed together with the shared states and
                    // the haptic handle.
                    selectWord(selectedInputWord, inputDictLoading, inputDictEntry, source, it, haptic)
                }
            )
            if (selectedInputWord.value != null) {
                Spacer(modifier = Modifier.height(8.dp))
                // The !! holds because this branch composes only when the check just above found a
                // non-null word.
                DictionaryCard(
                    selectedInputWord.value!!,
                    source.value,
                    inputDictEntry.value,
                    inputDictLoading.value,
                    {
                        // Only the selection is cleared, and inputDictEntry and inputDictLoading
                        // keep their values. The null then fails the check above, so the spacer
                        // and card leave the column.
                        selectedInputWord.value = null
                    }
                )
            }
        }
    }
}
