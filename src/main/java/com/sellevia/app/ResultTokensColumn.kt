/*
 * Lays out the translated text's tokens as a selectable word bar, with a dictionary card below
 * once a word is picked. A picked token goes to selectWord along with the shared selection,
 * loading, entry and target states. The card reads those same states, so whatever selectWord
 * writes to them shows up here on the next recomposition.
 */
package com.sellevia.app

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.unit.dp

@Composable
internal fun AnimatedVisibilityScope.ResultTokensColumn(
    resultTokens: List<String>,
    haptic: HapticFeedback,
    selectedResultWord: MutableState<String?>,
    resultDictLoading: MutableState<Boolean>,
    resultDictEntry: MutableState<DictResult?>,
    target: MutableState<String>,
) {
    Column(
        modifier = Modifier.padding(top = 10.dp),
    ) {
        Text(
            text = "译文分词（滑动选择单词，可查词典与朗读）：",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f),
            modifier = Modifier.padding(bottom = 6.dp),
        )
        // Each pick goes to selectWord with the selection, loading, entry and
        // target-language states.
        SegmentedWordsBar(
            words = resultTokens,
            selected = selectedResultWord.value,
            onSelect = { w ->
                selectWord(
                    selectedResultWord,
                    resultDictLoading,
                    resultDictEntry,
                    target,
                    w,
                    haptic,
                )
            },
        )
        // The card appears only while a word is selected, and this non-null check is what lets the
        // !! below hold within this composition.
        if (selectedResultWord.value != null) {
            Spacer(Modifier.height(8.dp))
            // onClose only sets the selection back to null, which hides the card; the entry and
            // loading states keep their values.
            DictionaryCard(
                selectedWord = selectedResultWord.value!!,
                targetLang = target.value,
                result = resultDictEntry.value,
                loading = resultDictLoading.value,
                onClose = { selectedResultWord.value = null },
            )
        }
    }
}
