/*
 * Renders the recognized-text panel: a header row with a word-list toggle, speak and copy actions,
 * then the full text, then an animated word list. All mutable UI state comes in as MutableState
 * holders owned by the caller, so toggling and selecting write to state that other composables
 * also read and recompose on. Automatic selection of the first word and taps on any word both go
 * through selectWord with the same selected, loading, entry and language holders. TokenListContent
 * then shows a DictionaryCard for whichever word is selected.
 */
package com.sellevia.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Bundles the OCR result, its word list and the shared state holders; the invoke operator lets the
 * caller draw the panel by calling an instance like a composable function.
 */
internal class PhotoTranslateColumnContent(
    private val ocrResult: OcrResult,
    private val ocrTokens: List<String>,
    private val ctx: Context,
    private val showOcrTokens: MutableState<Boolean>,
    private val selectedOcrWord: MutableState<String?>,
    private val ocrDictLoading: MutableState<Boolean>,
    private val ocrDictEntry: MutableState<DictResult?>,
    private val sourceLang: MutableState<String>
) {
    @Composable
    operator fun invoke() {
        Column(
            Modifier.padding(14.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "识别原文",
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.labelMedium,
                    fontWeight = FontWeight.SemiBold
                )
                // The weighted spacer takes all free width, pushing the header actions to the
                // row's end.
                Spacer(modifier = Modifier.weight(1f))
                // The header actions appear only for non-blank text, so nothing empty can be
                // spoken or copied; the text line below is drawn either way.
                if (ocrResult.fullText.isNotBlank()) {
                    // The toggle is tinted with the primary colour at 15% alpha while the list is
                    // open, and is transparent when it is closed.
                    val containerColor =
                        if (showOcrTokens.value) MaterialTheme.colorScheme.primary.copy(
                            alpha = 0.15f
                        ) else Color.Transparent
                    // Opening the token list selects the first word if none is selected yet
                    val onClick = {
                        showOcrTokens.value = !showOcrTokens.value
                        if (showOcrTokens.value && ocrTokens.isNotEmpty() && selectedOcrWord.value == null) {
                            // This runs after the flip, so closing the list never selects
                            // anything, and reopening it keeps a word that was already chosen.
                            selectWord(
                                selectedOcrWord,
                                ocrDictLoading,
                                ocrDictEntry,
                                sourceLang,
                                ocrTokens.first()
                            )
                        }
                    }
                    Surface(
                        onClick = onClick,
                        modifier = Modifier.padding(horizontal = 2.dp),
                        shape = RoundedCornerShape(8.dp),
                        color = containerColor,
                        content = {
                            Text(
                                "逐词" + (if (showOcrTokens.value) "▾" else "▸"),
                                modifier = Modifier.padding(
                                    horizontal = 10.dp,
                                    vertical = 6.dp
                                ),
                                style = MaterialTheme.typography.labelMedium
                            )
                        }
                    )
                    // The text is spoken in the language currently held in sourceLang, read at tap
                    // time.
                    IconButton(
                        onClick = { Tts.speak(ctx, ocrResult.fullText, sourceLang.value) },
                        content = { Text("🔊") }
                    )
                    // Copying writes the same full text to the system clipboard and to
                    // Store.lastClip, then shows a confirmation toast.
                    TextButton(
                        onClick = {
                            (ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(
                                ClipData.newPlainText("ocr", ocrResult.fullText)
                            )
                            Store.lastClip = ocrResult.fullText
                            toast(ctx, "原文已复制 ✓")
                        },
                        content = { Text("复制") }
                    )
                }
            }
            Text(
                ocrResult.fullText,
                modifier = Modifier.padding(vertical = 4.dp),
                style = MaterialTheme.typography.bodyMedium.copy(lineHeight = 22.sp)
            )
            // The list needs both the toggle on and at least one word, so an empty word list stays
            // hidden even while the toggle reads open.
            AnimatedVisibility(
                visible = showOcrTokens.value && ocrTokens.isNotEmpty()
            ) {
                TokenListContent(
                    ocrTokens,
                    selectedOcrWord,
                    ocrDictLoading,
                    ocrDictEntry,
                    sourceLang
                )
            }
        }
    }
}

/** The words bar and, while a word is selected, its dictionary card. */
@Composable
internal fun TokenListContent(
    words: List<String>,
    selected: MutableState<String?>,
    loading: MutableState<Boolean>,
    entry: MutableState<DictResult?>,
    lang: MutableState<String>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // A tapped word takes the same selectWord path as the automatic first-word selection.
        SegmentedWordsBar(words, selected.value) { selectWord(selected, loading, entry, lang, it) }
        // The card exists only while a word is selected; its close callback clears the selection,
        // which drops the card on recomposition but leaves the word list open.
        selected.value?.let { word ->
            DictionaryCard(word, lang.value, entry.value, loading.value) { selected.value = null }
        }
    }
}
