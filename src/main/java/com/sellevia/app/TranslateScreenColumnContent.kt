/*
 * Shows the outcome of a translation: either the error text with a retry button, or a toolbar, the
 * translated text, an optional token list and a copy button. Every value it reads or writes sits
 * in a MutableState passed in by the caller, so changes made here to tokens, selection or the
 * saved item are seen outside too. Retry calls doTranslateInternal again with the same state
 * holders, so a rerun fills in the same output, error and history states this view reads.
 */
package com.sellevia.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The state parameters are owned by the caller; onCopiedResult receives the exact text put on the
 * clipboard.
 */
@Composable
fun ColumnScope.TranslateScreenColumnContent(
    resultTokens: List<String>,
    errorState: MutableState<String?>,
    context: Context,
    feedback: HapticFeedback,
    settingsState: MutableState<Settings>,
    inputState: MutableState<String>,
    busyState: MutableState<Boolean>,
    outputState: MutableState<String>,
    selectedWordState: MutableState<String?>,
    dictEntryState: MutableState<DictResult?>,
    sourceState: MutableState<String>,
    targetState: MutableState<String>,
    lastSavedState: MutableState<HistoryItem?>,
    showTokensState: MutableState<Boolean>,
    dictLoadingState: MutableState<Boolean>,
    onCopiedResult: (String) -> Unit,
) {
    Column(Modifier.padding(16.dp)) {
        // A non-null error replaces the whole result view, so the toolbar and output are not shown
        // alongside a failure.
        if (errorState.value != null) {
            Column {
                // The elvis is needed because a MutableState value is not smart-cast after the
                // null check.
                Text(errorState.value ?: "", color = MaterialTheme.colorScheme.onErrorContainer, style = MaterialTheme.typography.bodySmall)
                // The lambda holds the state objects and reads their current values at click time,
                // so it is only rebuilt when context or feedback change.
                val onRetry = remember(context, feedback) {
                    { doTranslateInternal(settingsState, context, feedback, inputState, busyState, errorState, outputState, selectedWordState, dictEntryState, sourceState, targetState, lastSavedState) }
                }
                // Disabled while a translation is running so a retry cannot start a second
                // overlapping request.
                TextButton(onClick = onRetry, enabled = !busyState.value) { retryLabel() }
            }
        } else {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Surface(shape = CircleShape, color = MaterialTheme.colorScheme.secondaryContainer) {
                    EngineTagLabel(settingsState, lastSavedState)
                }
                Spacer(Modifier.weight(1f))
                val containerColor = if (showTokensState.value) MaterialTheme.colorScheme.primaryContainer else Color.Transparent
                // Turning the token view on with tokens ["hello", "world"] and nothing selected
                // selects "hello", which loads its dictionary entry; turning it off keeps the
                // current selection.
                val onToggle = remember(resultTokens, feedback) {
                    {
                        showTokensState.value = !showTokensState.value
                        if (showTokensState.value && resultTokens.isNotEmpty() && selectedWordState.value == null) {
                            selectWord(selectedWordState, dictLoadingState, dictEntryState, targetState, resultTokens[0], feedback)
                        }
                    }
                }
                Surface(
                    onClick = onToggle,
                    modifier = Modifier.padding(horizontal = 2.dp),
                    shape = RoundedCornerShape(8.dp),
                    color = containerColor
                ) {
                    SegmentIconAndLabel(showTokensState)
                }
                val onFav = remember(feedback) {
                    {
                        // Does nothing until a translation has been saved to history.
                        lastSavedState.value?.let { item ->
                            Store.toggleFav(item.time)
                            // The local copy flips fav so the icon updates without reading the
                            // store back; this must follow toggleFav so both agree before the sync
                            // push.
                            lastSavedState.value = item.copy(fav = !item.fav)
                            Sync.pushNow()
                            feedback.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                        }
                    }
                }
                IconButton(onClick = { onFav() }) {
                    FavoriteToggleIcon(lastSavedState)
                }
                // Speaks the current output using the target language value as the voice language.
                val onSpeak = remember(context) {
                    { Tts.speak(context, outputState.value, targetState.value) }
                }
                IconButton(onClick = onSpeak) { speakIcon() }
            }
            Spacer(Modifier.height(6.dp))
            Text(outputState.value, style = MaterialTheme.typography.bodyLarge.copy(lineHeight = 28.sp))
            // Stays hidden when there are no tokens, even if the toggle is on.
            AnimatedVisibility(visible = showTokensState.value && resultTokens.isNotEmpty()) {
                ResultTokensColumn(resultTokens, feedback, selectedWordState, dictLoadingState, dictEntryState, targetState)
            }
            Spacer(Modifier.height(10.dp))
            HorizontalDivider(color = MaterialTheme.colorScheme.onSurfaceVariant.copy(0.1f))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
                val onCopy = remember(context, onCopiedResult) {
                    {
                        // The text is read from outputState at click time, not when the lambda was
                        // remembered.
                        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        cm.setPrimaryClip(ClipData.newPlainText("t", outputState.value))
                        // Recording lastClip in Store comes before the callback and the
                        // confirmation toast.
                        Store.lastClip = outputState.value
                        onCopiedResult(outputState.value)
                        toast(context, "已复制 ✓")
                    }
                }
                TextButton(onClick = onCopy) { copyLabel() }
            }
        }
    }
}
