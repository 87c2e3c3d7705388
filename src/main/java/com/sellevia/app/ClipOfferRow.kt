/*
 * Shows a one-line preview of offered clipboard text with a translate button and a dismiss button.
 * Translating copies the offer into the shared input state, calls onClipHandled, then passes every
 * state holder to doTranslateInternal. Dismissing only calls onClipHandled. A null offer is shown
 * and used as an empty string.
 */
package com.sellevia.app

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable
internal fun ClipOfferRow(
    clipOffer: String?,
    onClipHandled: () -> Unit,
    context: Context,
    haptic: HapticFeedback,
    inputState: MutableState<String>,
    settings: MutableState<Settings>,
    busyState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    outputState: MutableState<String>,
    selectedResultWordState: MutableState<String?>,
    resultDictEntryState: MutableState<DictResult?>,
    sourceState: MutableState<String>,
    targetState: MutableState<String>,
    lastSavedState: MutableState<HistoryItem?>
) {
    Row(
        Modifier
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The weight lets the text column take the width left over, so the two buttons keep their
        // natural size.
        Column(Modifier.weight(1f)) {
            Text(
                "剪贴板内容",
                color = MaterialTheme.colorScheme.onPrimaryContainer,
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.SemiBold
            )
            // With maxLines 1 and ellipsis, a long or multi-line clip stays a single truncated
            // line.
            Text(
                clipOffer.orEmpty(),
                color = MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = 0.72f),
                style = MaterialTheme.typography.bodySmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        TextButton(
            onClick = remember(clipOffer, onClipHandled, context, haptic) {
                {
                    // This is set before the translate call, so the input holder passed in already
                    // holds the clip text.
                    inputState.value = clipOffer.orEmpty()
                    // The offer is reported as handled before translation starts.
                    onClipHandled()
                    doTranslateInternal(settings, context, haptic, inputState, busyState, errorState, outputState, selectedResultWordState, resultDictEntryState, sourceState, targetState, lastSavedState)
                }
            }
        ) { Text("翻译") }
        // Dismissing leaves the input and output untouched.
        IconButton(onClick = onClipHandled) {
            Icon(Icons.Rounded.Close, contentDescription = "关闭剪贴板提示")
        }
    }
}
