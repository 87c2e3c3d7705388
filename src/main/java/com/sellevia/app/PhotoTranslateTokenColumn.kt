/*
 * Shows the translated-text panel of a photo-translate screen and runs the translation that fills
 * it. The composable only reads the caller's MutableState holders and writes them from click
 * handlers: it shows a spinner while transBusy is set, an error with a retry button when
 * transError is set, and otherwise the full translation with optional word chips and a dictionary
 * card. translateAll writes the same holders: it raises transBusy and clears transError, then its
 * callbacks store the result or error and refresh annotatedBitmap. Callbacks compare
 * originalBitmap by identity with the bitmap captured at the start, so answers for a replaced
 * image are ignored.
 */
package com.sellevia.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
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
 * The caller must pass the same holders here and to translateAll, because the retry button and the
 * busy and error branches depend on both sides sharing them.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ColumnScope.PhotoTranslateTokenColumn(
    transTokens: List<String>,
    ctx: Context,
    targetLang: MutableState<String>,
    fullTranslation: MutableState<String>,
    showTokens: MutableState<Boolean>,
    selectedWord: MutableState<String?>,
    dictLoading: MutableState<Boolean>,
    dictEntry: MutableState<DictResult?>,
    transBusy: MutableState<Boolean>,
    transError: MutableState<String?>,
    ocrResult: MutableState<OcrResult?>,
    settings: Settings,
    sourceLang: MutableState<String>,
    originalBitmap: MutableState<Bitmap?>,
    annotatedBitmap: MutableState<Bitmap?>,
) {
    Column(
        modifier = Modifier.padding(14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Header with toggle, speak and copy buttons
        Row(
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The label goes through langLabel(targetLang.value), so it recomposes whenever the
            // target language changes.
            Text("译文 (${langLabel(targetLang.value)})",
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.SemiBold,
            )
            // The weighted spacer takes the free width and pushes the controls to the right edge
            // of the row.
            Spacer(modifier = Modifier.weight(1f))

            // Toggle per-word data
            if (!fullTranslation.value.isBlank()) {
                // These controls appear only while fullTranslation is non-blank. translateAll
                // never clears it, so a previous translation keeps them visible during a retry or
                // a new request.
                val pillShape = RoundedCornerShape(8.dp)
                Surface(
                    modifier = Modifier.padding(2.dp, 0.dp),
                    onClick = {
                        showTokens.value = !showTokens.value
                        if (showTokens.value && transTokens.isNotEmpty() && selectedWord.value == null) {
                            // showTokens is flipped first, so this check sees the new value.
                            // Opening the chips with nothing selected picks the first token, so
                            // the card shows an entry instead of the hint. Closing the chips keeps
                            // the current selection.
                            selectWord(selectedWord, dictLoading, dictEntry, targetLang, transTokens[0])
                        }
                    },
                    shape = pillShape,
                    color = if (showTokens.value)
                        MaterialTheme.colorScheme.primary.copy(alpha = 0.15f) else Color.Transparent
                ) {
                    // The pill shows only an ellipsis. Its background tints to primary at 0.15
                    // alpha while chips are shown.
                    Text("…")
                }
                // This speaks the whole translation, passing the target language code with the
                // text.
                IconButton(onClick = {
                    Tts.speak(ctx, fullTranslation.value, targetLang.value)
                }) { Icon(Icons.Default.PlayArrow, contentDescription = null) }
                // The same string goes to the system clipboard under the label "trans" and into
                // Store.lastClip before the toast is shown.
                TextButton(onClick = {
                    val cb = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    cb.setPrimaryClip(ClipData.newPlainText("trans", fullTranslation.value))
                    Store.lastClip = fullTranslation.value
                    toast(ctx, "译文已复制 ✓")
                }) { Text("复制") }
            }
        }

        // Translation content
        if (transBusy.value) {
            // Busy wins over error and content. translateAll clears transError when it raises
            // busy, so exactly one of the three branches shows.
            Row(
                modifier = Modifier.padding(0.dp, 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp,
                    color = MaterialTheme.colorScheme.primary)
                Spacer(modifier = Modifier.width(8.dp))
                Text("正在翻译中…", style = MaterialTheme.typography.bodySmall)
            }
        } else if (transError.value != null) {
            // A state read cannot be smart-cast, so the second read of transError.value needs the
            // empty-string fallback.
            Text(transError.value ?: "",
                color = MaterialTheme.colorScheme.onErrorContainer,
                style = MaterialTheme.typography.bodySmall,
            )
            // Retry runs translateAll again with the current OCR result and target language, and
            // that call resets the busy and error flags. With no OCR result the button does
            // nothing.
            TextButton(onClick = {
                val ocr = ocrResult.value
                if (ocr != null) {
                    translateAll(settings, transBusy, transError, fullTranslation, sourceLang,
                        originalBitmap, annotatedBitmap, ocr, targetLang.value)
                }
            }) { Text("重试") }
        } else {
            // Translation text
            Text(fullTranslation.value,
                style = MaterialTheme.typography.bodyLarge.copy(lineHeight = 24.sp),
                fontWeight = FontWeight.Medium,
                modifier = Modifier.padding(0.dp, 4.dp))

            // Token chips (toggle visibility)
            AnimatedVisibility(visible = showTokens.value && transTokens.isNotEmpty()) {
                // The chips and the dictionary card both disappear when the toggle is off or there
                // are no tokens.
                Column {
                    FlowRow(
                        modifier = Modifier.padding(0.dp, 4.dp),
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        // Selection is compared by string, so duplicate tokens are highlighted
                        // together.
                        transTokens.forEach { w ->
                            val isSelected = selectedWord.value == w
                            Surface(
                                modifier = Modifier.clickable {
                                    selectWord(selectedWord, dictLoading, dictEntry, targetLang, w)
                                },
                                shape = RoundedCornerShape(12.dp),
                                color = if (isSelected) MaterialTheme.colorScheme.primaryContainer else Color.Transparent,
                            ) {
                                Text(w,
                                    modifier = Modifier.padding(6.dp, 2.dp),
                                    style = MaterialTheme.typography.bodySmall,
                                    color = if (isSelected) MaterialTheme.colorScheme.onPrimaryContainer else MaterialTheme.colorScheme.primary)
                            }
                        }
                    }

                    // Dictionary
                    Column(modifier = Modifier.padding(top = 2.dp, bottom = 4.dp).fillMaxWidth()) {
                        // Branch order matters. dictLoading is checked before dictEntry, so a null
                        // entry during a lookup shows the spinner. Only a null entry after loading
                        // ends shows the failure text.
                        when {
                            selectedWord.value == null -> {
                                Text("点击词汇查词典", style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant)
                            }
                            dictLoading.value -> {
                                CircularProgressIndicator(modifier = Modifier.size(14.dp), strokeWidth = 1.5.dp,
                                    color = MaterialTheme.colorScheme.primary)
                            }
                            dictEntry.value == null -> {
                                Text("查询失败", style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant)
                            }
                            else -> {
                                // The branch above handles null, and both reads happen in the same
                                // composition snapshot, so the assertion holds.
                                val de = dictEntry.value!!
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Text(de.query, color = MaterialTheme.colorScheme.primary,
                                        style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Bold))
                                    // phonetic may be null. The spacer is emitted with its text,
                                    // so no gap appears for an absent field.
                                    if (!de.phonetic.isNullOrBlank()) {
                                        Spacer(modifier = Modifier.width(6.dp))
                                        Text("[${de.phonetic}]", style = MaterialTheme.typography.labelSmall,
                                            color = MaterialTheme.colorScheme.onSurfaceVariant)
                                    }
                                }
                                // A null simpleExplain becomes an empty text, but its padding
                                // still takes space.
                                Text(de.simpleExplain.orEmpty(), style = MaterialTheme.typography.bodySmall,
                                    modifier = Modifier.padding(0.dp, 2.dp))
                                // The indented list of further meanings is drawn only when there
                                // are any.
                                if (de.explains.isNotEmpty()) {
                                    Column(modifier = Modifier.padding(8.dp, 4.dp)) {
                                        de.explains.forEach { ex ->
                                            Text(ex, style = MaterialTheme.typography.labelSmall,
                                                color = MaterialTheme.colorScheme.onSurfaceVariant)
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/** Counts the annotated drawings started, so an older one that finishes late is dropped. */
private var drawings = 0

/**
 * Translates the full OCR text once into fullTranslation, saving it to the history, and each block
 * on its own; the annotated image is redrawn off the main thread as blocks come back. Answers that
 * come after the image was replaced are dropped.
 */
internal fun translateAll(
    settings: Settings,
    transBusy: MutableState<Boolean>,
    transError: MutableState<String?>,
    fullTranslation: MutableState<String>,
    sourceLang: MutableState<String>,
    originalBitmap: MutableState<Bitmap?>,
    annotatedBitmap: MutableState<Bitmap?>,
    ocr: OcrResult,
    target: String,
) {
    // sourceLang.value is read on each call, but every call happens before translateAll returns,
    // so the full text and all blocks share one language pair.
    fun request(text: String) = settings.request(text, sourceLang.value, target)
    // The trimmed text is both what is sent and what is saved to history with the result.
    val fullText = ocr.fullText.trim()
    // Later checks use identity (===), so a new bitmap object counts as a new image even if its
    // pixels are the same.
    val shot = originalBitmap.value
    // Only the full-text callback clears busy. Block answers never touch it.
    transBusy.value = true
    transError.value = null
    Engine.translate(request(fullText)) { res, err ->
        if (originalBitmap.value !== shot) return@translate
        transBusy.value = false
        // An error takes priority over a result. If both are null, only busy is cleared and the
        // previous translation stays.
        if (err != null) {
            transError.value = err
        } else if (res != null) {
            fullTranslation.value = res
            saveHistoryItem(settings, fullText, res)
        }
    }
    // Each block gets its own request, and each answer starts a redraw of every block. N blocks
    // can therefore start up to N drawings.
    for (block in ocr.blocks) {
        Engine.translate(request(block.text)) { res, _ ->
            val bmp = originalBitmap.value
            if (res != null && bmp != null && bmp === shot) {
                // The translation is written onto the shared block object, so each drawing
                // includes every answer received so far. For example, with 3 blocks, if block 2
                // answers first, that drawing shows only block 2 translated.
                block.translation = res
                // drawings is a top-level counter shared by all calls. If drawing 4 finishes
                // before drawing 3, drawing 3's post sees 3 != 4 and is dropped.
                val seq = ++drawings
                Thread {
                    // Drawing runs on a plain background thread, from the captured bitmap and the
                    // full block list.
                    val annotated = Ocr.createAnnotatedBitmap(bmp, ocr.blocks)
                    // The result is posted to the main looper for the state write. The identity
                    // check runs again there because the image may have been replaced while
                    // drawing.
                    Handler(Looper.getMainLooper()).post {
                        if (seq == drawings && originalBitmap.value === bmp) annotatedBitmap.value = annotated
                    }
                }.start()
            }
        }
    }
}
