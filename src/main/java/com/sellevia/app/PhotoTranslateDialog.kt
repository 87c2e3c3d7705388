/*
 * Shows a full-screen dialog that loads a photo from a file or URI, recognizes its text,
 * translates the recognized blocks, and lets the user switch between an annotated picture, the
 * recognized text and the full translation. Control runs from the LaunchedEffect that decodes the
 * bitmap, into Ocr.recognize, then into translateAll. The engine callbacks in translateAll write
 * each block's translation and fullTrans, and call updateAnnotatedImage to redraw the labels on a
 * background thread. Every asynchronous callback first compares against shared state (the shown
 * bitmap, the current OcrResult, a drawing counter or the selected word), so that answers for an
 * older photo, drawing or word are discarded. Two token lists, one from the translation and one
 * from the recognized text, feed dictionary lookups shown under each text.
 */
package com.sellevia.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.Image
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ElevatedButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.io.File

@Composable
fun PhotoTranslateDialog(
    photoFile: File? = null,
    imageUri: Uri? = null,
    initialTargetLang: String = "zh-CN",
    onDismiss: () -> Unit,
    onImportToMain: (String, String) -> Unit,
    onRetake: () -> Unit
) {
    val ctx = LocalContext.current
    // Both bitmaps are held as MutableState objects rather than delegated vars, so the drawing
    // thread's callback, the recognition callback and onDispose can all read them and compare them
    // by reference.
    val originalBitmap = remember { mutableStateOf<Bitmap?>(null) }
    val annotatedBitmap = remember { mutableStateOf<Bitmap?>(null) }
    DisposableEffect(Unit) {
        // The helper is created once with both state holders, and its dispose runs before the
        // references themselves are cleared below.
        val disposal = PhotoTranslateDialogDisposable(annotatedBitmap, originalBitmap)
        onDispose {
            disposal.dispose()
            // drop the bitmap references when the dialog leaves composition
            annotatedBitmap.value = null
            originalBitmap.value = null
        }
    }
    var sourceLang by remember { mutableStateOf("auto") }
    var targetLang by remember { mutableStateOf(initialTargetLang) }
    // Starts as true, so the spinner is already showing on the first frame, before the
    // LaunchedEffect has begun decoding.
    var ocrBusy by remember { mutableStateOf(true) }
    var ocrErr by remember { mutableStateOf<String?>(null) }
    var ocrResult by remember { mutableStateOf<OcrResult?>(null) }
    var transBusy by remember { mutableStateOf(false) }
    var transErr by remember { mutableStateOf<String?>(null) }
    var fullTrans by remember { mutableStateOf("") }
    // Selects the body: 0 shows the annotated picture, 1 shows the original picture with the
    // recognized text, and 2 shows the full translation.
    var viewMode by remember { mutableIntStateOf(0) }
    // Counts the drawings started, so an older one that finishes late is dropped.
    var annotateSeq by remember { mutableIntStateOf(0) }
    // translated-token dictionary state
    var showTokens by remember { mutableStateOf(false) }
    var selectedWord by remember { mutableStateOf<String?>(null) }
    var dictEntry by remember { mutableStateOf<DictResult?>(null) }
    var dictLoading by remember { mutableStateOf(false) }
    // OCR (original) token dictionary state
    var showOcrTokens by remember { mutableStateOf(false) }
    var selectedOcrWord by remember { mutableStateOf<String?>(null) }
    var ocrDictEntry by remember { mutableStateOf<DictResult?>(null) }
    var ocrDictLoading by remember { mutableStateOf(false) }

    // Recomputed whenever the translation text or the target language changes, so switching a
    // language chip re-tokenizes the existing translation even before anything is translated
    // again.
    val tokens = remember(fullTrans, targetLang) { Tokenizer.tokenize(fullTrans, targetLang) }
    // Keyed on the text itself rather than on the OcrResult object, and yields an empty list while
    // there is no result, which hides the OCR token toggle.
    val ocrTokens = remember(ocrResult?.fullText, sourceLang) {
        ocrResult?.fullText?.let { Tokenizer.tokenize(it, sourceLang) } ?: emptyList()
    }
    // Having no keys, this is read once per dialog lifetime, so every translation request made
    // while the dialog is open uses the same engine, keys, base and model.
    val settings = remember { Store.loadSettings() }

    // Marks the word as selected, shows the loading row, and clears the old entry before the
    // asynchronous lookup in the target language begins.
    fun selectWord(word: String) {
        selectedWord = word
        dictLoading = true
        dictEntry = null
        Dict.lookup(word, targetLang) { r ->
            // A late answer for a word no longer selected is dropped.
            if (selectedWord != null && selectedWord != word) return@lookup
            dictLoading = false
            // On failure dictEntry stays null while dictLoading is false, so the UI falls through
            // to the "无结果" line for the selected word.
            r.onSuccess { dictEntry = it }
        }
    }

    // Mirrors selectWord for the recognized-text tokens. It keeps its own selection and entry, and
    // looks the word up in the source language, which may still be "auto".
    fun selectOcrWord(word: String) {
        selectedOcrWord = word
        ocrDictLoading = true
        ocrDictEntry = null
        Dict.lookup(word, sourceLang) { r ->
            if (selectedOcrWord != null && selectedOcrWord != word) return@lookup
            ocrDictLoading = false
            r.onSuccess { ocrDictEntry = it }
        }
    }

    // Drawing runs off the main thread. Each call starts its own thread, and only the drawing
    // started last is displayed, while its photo is still the one shown. The blocks are shared, so
    // a drawing reflects whatever translations they held when it ran.
    fun updateAnnotatedImage(bmp: Bitmap, blocks: List<RecognizedBlock>) {
        // Pre-incrementing gives each drawing a unique number. For example, if calls 3 and 4
        // overlap and 3 finishes last, 3 != annotateSeq, so its bitmap is thrown away.
        val seq = ++annotateSeq
        Thread {
            val annotated = Ocr.createAnnotatedBitmap(bmp, blocks)
            Handler(Looper.getMainLooper()).post {
                // The identity check (===) also rejects a drawing made for a photo that has since
                // been replaced, even if no newer drawing was started.
                if (seq == annotateSeq && originalBitmap.value === bmp) annotatedBitmap.value = annotated
            }
        }.start()
    }

    // Translates one OCR result into tLang. A single block gets one plain request. Several blocks
    // are sent as one numbered request and mapped back by index. If that request returns no text,
    // the code falls back to whole-text and per-block requests.
    fun translateAll(result: OcrResult, tLang: String) {
        val fullText = result.fullText.trim()
        val blocks = result.blocks
        // Returns before touching any state, so an empty result leaves transBusy, transErr and
        // fullTrans as they were.
        if (fullText.isEmpty() || blocks.isEmpty()) return
        // Clearing fullTrans here makes the full-text view show the spinner rather than a stale
        // translation while the new request is pending.
        transBusy = true; transErr = null; fullTrans = ""
        // The DeepL key is sent only when the engine is exactly "deepl"; any other engine value
        // receives oaKey.
        val keyToUse = if (settings.engine == "deepl") settings.deeplKey else settings.oaKey

        // With one block, its text is both the block label and the full translation, so no
        // numbering or index parsing is needed.
        if (blocks.size == 1) {
            val r = blocks[0]
            val req = TransReq(
                settings.engine, r.text, sourceLang, tLang,
                keyToUse, settings.oaBase, settings.oaModel
            )
            Engine.translate(req) { res, err ->
                // Answers for a previous photo's OCR result are dropped.
                if (ocrResult !== result) return@translate
                transBusy = false
                // An error is shown only on this path and in the whole-text fallback. The numbered
                // path ignores the error argument.
                if (err != null) { transErr = err; return@translate }
                if (res != null) {
                    fullTrans = res
                    r.translation = res
                    val curBmp = originalBitmap.value
                    // Redrawn from whatever bitmap is current when the answer arrives. The drawing
                    // itself is then discarded if the photo changes before it finishes.
                    if (curBmp != null) updateAnnotatedImage(curBmp, blocks)
                    saveHistoryItem(settings, fullText, res)
                }
            }
            return
        }

        // Line breaks inside a block are turned into spaces so that each block fills exactly one
        // numbered line. For example, blocks "Hello\nworld" and "Price" become "[1] Hello
        // world\n[2] Price".
        val numbered = blocks.mapIndexed { i, r ->
            val cleanText = r.text.replace("\r\n", " ").replace("\n", " ").trim()
            "[${i + 1}] $cleanText"
        }.joinToString("\n")

        val req = TransReq(
            settings.engine, numbered, sourceLang, tLang,
            keyToUse, settings.oaBase, settings.oaModel
        )

        // The error argument is ignored here. Any null result, failed or empty, leads to the
        // whole-text fallback in the else branch.
        Engine.translate(req) { res, _ ->
            if (ocrResult !== result) return@translate
            if (res != null) {
                val map = mutableMapOf<Int, String>()
                // Accepts ASCII or full-width brackets. The text group stops at a newline or at
                // the next bracket, so "[1] A [2] B" on one line still yields 1→"A" and 2→"B".
                val reg = Regex("""(?:\[|【)\s*(\d+)\s*(?:\]|】)\s*([^\n\[【]*)""")
                for (m in reg.findAll(res)) {
                    val idx = m.groupValues[1].toIntOrNull()
                    val trans = m.groupValues[2].trim()
                    if (idx != null && trans.isNotEmpty()) {
                        // Markers are 1-based and block indices are 0-based. If an index repeats,
                        // the later match overwrites the earlier one.
                        map[idx - 1] = trans
                    }
                }
                // If the markers did not cover every block, the answer is tried line by line. This
                // happens only when its non-empty line count equals the block count, and only for
                // indices still missing.
                if (map.size < blocks.size) {
                    val lines = res.lines().map { it.trim() }.filter { it.isNotEmpty() }
                    if (lines.size == blocks.size) {
                        lines.forEachIndexed { i, line ->
                            if (!map.containsKey(i)) {
                                // Strips a leading marker such as "[3]", "3.", "3、" or "【3】" from
                                // the line; a bare number, as in "100 pcs" or "3.5 kg", stays. If
                                // nothing is left after stripping, the raw line is kept instead.
                                val cleaned = line.replaceFirst(Regex("""^((\[|【)\s*\d+\s*(\]|】)|\d+\s*(\.(?!\d)|、))\s*"""), "").trim()
                                map[i] = cleaned.ifEmpty { line }
                            }
                        }
                    }
                }
                // Every block is overwritten, so a block with no parsed answer becomes "" even if
                // an earlier translation had filled it.
                for ((i, block) in blocks.withIndex()) {
                    block.translation = map[i] ?: ""
                }
                // Only non-blank translations are joined, separated by blank lines. With
                // translations "A", "" and "C" the full text is "A\n\nC".
                val fullT = blocks.map { it.translation }.filter { it.isNotBlank() }.joinToString("\n\n")
                if (fullT.isNotBlank()) {
                    fullTrans = fullT
                    saveHistoryItem(settings, fullText, fullT)
                }
                // The busy flag is cleared here, before the retries below, so the full-text view
                // stops its spinner while blank blocks are still being retried.
                transBusy = false
                val curBmp = originalBitmap.value
                if (curBmp != null) updateAnnotatedImage(curBmp, blocks)

                // Each block left blank is sent again on its own. Its answer updates only that
                // block's label and the drawing; it does not change fullTrans or the saved
                // history.
                val untranslatedBlocks = blocks.filter { it.translation.isBlank() }
                if (untranslatedBlocks.isNotEmpty()) {
                    for (r in untranslatedBlocks) {
                        val singleReq = TransReq(
                            settings.engine, r.text, sourceLang, tLang,
                            keyToUse, settings.oaBase, settings.oaModel
                        )
                        Engine.translate(singleReq) { singleRes, _ ->
                            if (ocrResult !== result) return@translate
                            if (singleRes != null) {
                                r.translation = singleRes
                                val currentBmp = originalBitmap.value
                                if (currentBmp != null) updateAnnotatedImage(currentBmp, blocks)
                            }
                        }
                    }
                }
            } else {
                // In this fallback one request translates the whole trimmed text for the full-text
                // view. Separately, every block is sent on its own for the picture labels, so N
                // blocks make N + 1 requests whose answers may arrive in any order.
                val req2 = TransReq(
                    settings.engine, fullText, sourceLang, tLang,
                    keyToUse, settings.oaBase, settings.oaModel
                )
                Engine.translate(req2) { res2, err2 ->
                    if (ocrResult !== result) return@translate
                    // Only this whole-text answer clears transBusy and sets an error; the
                    // per-block answers below never touch either.
                    transBusy = false
                    if (err2 != null) {
                        transErr = err2
                    } else if (res2 != null) {
                        fullTrans = res2
                        saveHistoryItem(settings, fullText, res2)
                    }
                }
                for (r in blocks) {
                    val singleReq = TransReq(
                        settings.engine, r.text, sourceLang, tLang,
                        keyToUse, settings.oaBase, settings.oaModel
                    )
                    Engine.translate(singleReq) { singleRes, _ ->
                        if (ocrResult !== result) return@translate
                        if (singleRes != null) {
                            r.translation = singleRes
                            val currentBmp = originalBitmap.value
                            if (currentBmp != null) updateAnnotatedImage(currentBmp, blocks)
                        }
                    }
                }
            }
        }
    }

    // Keyed on both inputs, so a retaken or newly chosen photo restarts the whole pipeline. All
    // per-photo state is reset first, so no old result or picture is shown.
    LaunchedEffect(photoFile, imageUri) {
        ocrBusy = true; ocrErr = null; ocrResult = null; annotatedBitmap.value = null; originalBitmap.value = null
        fullTrans = ""; transErr = null; transBusy = false; viewMode = 0
        // The file takes priority only when it exists and is non-empty. For example, a zero-length
        // photoFile together with an imageUri falls through to loading the URI.
        val bmp = when {
            photoFile != null && photoFile.exists() && photoFile.length() > 0L -> Ocr.decodeBitmapFromFile(photoFile)
            imageUri != null -> Ocr.loadOrientedBitmap(ctx, imageUri)
            else -> null
        }
        if (bmp == null) {
            ocrBusy = false
            // The message shows -1 as "未知" when there is no file. A file that does not exist
            // reports a length of 0, so the message then shows "0 字节".
            val sz = photoFile?.length() ?: -1L
            ocrErr = "无法读取该图片（大小: ${if (sz >= 0) "$sz 字节" else "未知"}），请重新拍摄或选择其他图片"
            return@LaunchedEffect
        }
        // Stored before recognition starts, so the picture is visible while the OCR spinner runs.
        // It also becomes the reference that the callbacks below compare against.
        originalBitmap.value = bmp
        Ocr.recognize(bmp) { res ->
            if (originalBitmap.value !== bmp) return@recognize
            ocrBusy = false
            res.onSuccess {
                ocrResult = it
                // The translation starts immediately, using the target language selected at the
                // moment recognition finishes.
                translateAll(it, targetLang)
            }
            res.onFailure { ocrErr = it.message ?: "文字识别失败，请拍摄清晰文字" }
        }
    }

    // Turning off the platform default width lets the Surface fill the screen, apart from its 10
    // dp padding.
    Dialog(onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(modifier = Modifier.fillMaxSize().padding(10.dp), shape = RoundedCornerShape(24.dp),
            color = MaterialTheme.colorScheme.surface, tonalElevation = 6.dp) {
            Column(modifier = Modifier.fillMaxSize().padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                    Icon(Icons.Default.PhotoCamera, null, tint = MaterialTheme.colorScheme.primary, modifier = Modifier.size(24.dp))
                    Spacer(modifier = Modifier.width(8.dp))
                    Text("拍照翻译", fontWeight = FontWeight.SemiBold, fontSize = 16.sp)
                    Spacer(modifier = Modifier.weight(1f))
                    IconButton(onClick = onDismiss) { Icon(Icons.Default.Close, null) }
                }
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp),
                    modifier = Modifier.horizontalScroll(rememberScrollState())) {
                    // Tapping a chip only changes targetLang. The new language is used by the next
                    // translateAll call (for example "重译") and by the labels and tokenizer, but
                    // nothing is retranslated here.
                    LANGS.forEach { l ->
                        val selected = targetLang == l.code
                        FilterChip(selected = selected, onClick = { targetLang = l.code },
                            label = { Text("→ ${l.label}") }, modifier = Modifier.height(32.dp))
                    }
                }
                // The three branches are exclusive. The recognition spinner takes priority, then
                // the error panel, then the result views.
                if (ocrBusy) {
                    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(16.dp)) {
                        CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.4.dp)
                        Spacer(modifier = Modifier.width(10.dp))
                        Text("OCR 文字识别中…", fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    Spacer(modifier = Modifier.weight(1f))
                } else if (ocrErr != null) {
                    Column(modifier = Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("识别失败", color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.Bold)
                        Text(ocrErr ?: "未知错误", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            ElevatedButton(onClick = onRetake) { Text("重新拍摄") }
                            // Copies the current error message to the clipboard as plain text
                            // under the label "error", so the user can paste it elsewhere.
                            ElevatedButton(onClick = {
                                val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                                cm.setPrimaryClip(ClipData.newPlainText("error", ocrErr ?: ""))
                            }) { Text("复制错误详情") }
                            TextButton(onClick = onDismiss) { Text("关闭") }
                        }
                    }
                } else {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(2.dp),
                        modifier = Modifier.fillMaxWidth()) {
                        FilterChip(selected = viewMode == 0, onClick = { viewMode = 0 },
                            label = { Text("画面") }, modifier = Modifier.weight(1f).height(32.dp))
                        FilterChip(selected = viewMode == 1, onClick = { viewMode = 1 },
                            label = { Text("OCR原文") }, modifier = Modifier.weight(1f).height(32.dp))
                        FilterChip(selected = viewMode == 2, onClick = { viewMode = 2 },
                            label = { Text("全文译") }, modifier = Modifier.weight(1f).height(32.dp))
                    }
                    // The full-text view replaces the picture entirely. Views 0 and 1 share the
                    // picture branch below.
                    if (viewMode == 2) {
                        // 全文译
                        Column(modifier = Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState())
                            .padding(vertical = 4.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp),
                                color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.3f)) {
                                Column(modifier = Modifier.padding(12.dp)) {
                                    // Falls back to the raw code when targetLang is not in LANGS.
                                    Text("[${LANGS.find { it.code == targetLang }?.label ?: targetLang}] 全文翻译",
                                        fontSize = 10.sp, fontWeight = FontWeight.Bold,
                                        color = MaterialTheme.colorScheme.primary, modifier = Modifier.padding(bottom = 6.dp))
                                    // Precedence is the spinner, then the translation, then the
                                    // error, then the placeholder. So an error stays hidden
                                    // whenever some earlier translation text is still present.
                                    if (transBusy) {
                                        Row(verticalAlignment = Alignment.CenterVertically) {
                                            CircularProgressIndicator(modifier = Modifier.size(12.dp), strokeWidth = 1.5.dp)
                                            Spacer(modifier = Modifier.width(6.dp))
                                            Text("翻译中…", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                                        }
                                    } else if (fullTrans.isNotBlank()) {
                                        Text(fullTrans, fontSize = 14.sp, color = MaterialTheme.colorScheme.onSurface)
                                    } else if (transErr != null) {
                                        Text(transErr ?: "", color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
                                    } else {
                                        Text("暂无翻译结果", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                                    }
                                }
                            }
                            if (fullTrans.isNotBlank()) {
                                // Hiding the token row also clears the selection, so a stale
                                // highlight is not shown when the row is opened again.
                                TextButton(onClick = {
                                    showTokens = !showTokens
                                    if (!showTokens) selectedWord = null
                                }) { Text(if (showTokens) "收起分词" else "分词查词") }
                            }
                            if (showTokens) {
                                Text("点击字词查阅", fontSize = 10.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                                LazyRow(horizontalArrangement = Arrangement.spacedBy(4.dp), modifier = Modifier.fillMaxWidth()) {
                                    // Tapping a token starts a new lookup each time, even for the
                                    // word already selected.
                                    items(tokens) { token ->
                                        FilterChip(selected = token == selectedWord, onClick = { selectWord(token) },
                                            label = { Text(token) })
                                    }
                                }
                                if (dictLoading) {
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        CircularProgressIndicator(modifier = Modifier.size(14.dp), strokeWidth = 1.5.dp)
                                        Spacer(modifier = Modifier.width(6.dp))
                                        Text("查询中…", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                                    }
                                } else if (dictEntry != null) {
                                    // dictEntry is a delegated var, so Kotlin cannot smart-cast it
                                    // after the null check. It is read once into d for the rest of
                                    // the branch.
                                    val d = dictEntry!!
                                    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                            Text(selectedWord ?: "", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                                            if (!d.phonetic.isNullOrBlank()) {
                                                // Slashes already around the phonetic are trimmed
                                                // before new ones are added, so "/hi/" and "hi" both
                                                // display as "/hi/".
                                                Text("/${d.phonetic.trim('/')}/", fontSize = 11.sp)
                                            }
                                        }
                                        d.explains.forEach { m ->
                                            Text("· ${m.trim()}", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurface)
                                        }
                                    }
                                } else if (!selectedWord.isNullOrBlank()) {
                                    Text("无结果：$selectedWord", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                                }
                            }
                            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())) {
                                // Reruns the whole translation of the current OCR result in the
                                // currently selected target language. This is how a newly chosen
                                // language chip takes effect.
                                ElevatedButton(onClick = {
                                    val result = ocrResult
                                    if (result != null) translateAll(result, targetLang)
                                }) { Text("重译") }
                                Spacer(modifier = Modifier.width(8.dp))
                                // Passes the recognized text and the joined translation, using an
                                // empty string for whichever is not available yet.
                                ElevatedButton(onClick = {
                                    onImportToMain(ocrResult?.fullText ?: "", fullTrans)
                                }) { Text("导入主界面") }
                                Spacer(modifier = Modifier.width(8.dp))
                                ElevatedButton(onClick = onRetake) { Text("重新拍摄") }
                            }
                        }
                    } else {
                        // 画面 / OCR原文 — 主内容
                        Column(modifier = Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState())
                            .padding(vertical = 4.dp), verticalArrangement = Arrangement.spacedBy(6.dp),
                            horizontalAlignment = Alignment.CenterHorizontally) {
                            // In picture mode the original is shown until the first labelled
                            // drawing arrives, and the "OCR原文" mode always shows the unlabelled
                            // original.
                            val shown = if (viewMode == 0) annotatedBitmap.value ?: originalBitmap.value else originalBitmap.value
                            if (shown != null) {
                                Image(bitmap = shown.asImageBitmap(),
                                    contentDescription = if (viewMode == 0) "标注图" else "原图",
                                    modifier = Modifier.fillMaxWidth(), contentScale = ContentScale.Fit)
                            } else {
                                Text("加载图片中…", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                            }

                            // OCR 原文：图片下方显示识别文本
                            if (viewMode == 1) {
                                Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp),
                                    color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.3f)) {
                                    Column(modifier = Modifier.padding(12.dp)) {
                                        // The label falls back to "自动检测" whenever sourceLang has
                                        // no entry in LANGS, which is the case for its initial
                                        // value "auto".
                                        Text("[${LANGS.find { it.code == sourceLang }?.label ?: "自动检测"}] 原文",
                                            fontSize = 10.sp, fontWeight = FontWeight.Bold,
                                            color = MaterialTheme.colorScheme.primary, modifier = Modifier.padding(bottom = 6.dp))
                                        Text(ocrResult?.fullText ?: "", fontSize = 14.sp, color = MaterialTheme.colorScheme.onSurface)
                                    }
                                }
                                if (ocrTokens.isNotEmpty()) {
                                    TextButton(onClick = {
                                        showOcrTokens = !showOcrTokens
                                        if (!showOcrTokens) selectedOcrWord = null
                                    }) { Text(if (showOcrTokens) "收起分词" else "分词查词") }
                                }
                                // This block uses the same layout as the translation token panel
                                // above, but it is bound to the OCR-side selection, entry and
                                // loading state.
                                if (showOcrTokens) {
                                    Text("点击字词查阅", fontSize = 10.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                                    LazyRow(horizontalArrangement = Arrangement.spacedBy(4.dp), modifier = Modifier.fillMaxWidth()) {
                                        items(ocrTokens) { token ->
                                            FilterChip(selected = token == selectedOcrWord, onClick = { selectOcrWord(token) },
                                                label = { Text(token) })
                                        }
                                    }
                                    if (ocrDictLoading) {
                                        Row(verticalAlignment = Alignment.CenterVertically) {
                                            CircularProgressIndicator(modifier = Modifier.size(14.dp), strokeWidth = 1.5.dp)
                                            Spacer(modifier = Modifier.width(6.dp))
                                            Text("查询中…", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                                        }
                                    } else if (ocrDictEntry != null) {
                                        // Read once into d for the same reason as dictEntry above:
                                        // the delegated var cannot be smart-cast.
                                        val d = ocrDictEntry!!
                                        Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                                Text(selectedOcrWord ?: "", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                                                if (!d.phonetic.isNullOrBlank()) {
                                                    Text("/${d.phonetic.trim('/')}/", fontSize = 11.sp)
                                                }
                                            }
                                            d.explains.forEach { m ->
                                                Text("· ${m.trim()}", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurface)
                                            }
                                        }
                                    } else if (!selectedOcrWord.isNullOrBlank()) {
                                        Text("无结果：$selectedOcrWord", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                                    }
                                }
                            }

                            // 操作按钮（左对齐可滚动）
                            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())) {
                                // The button text shows the current target language label, or the
                                // raw code when the code is not in LANGS.
                                ElevatedButton(onClick = { viewMode = 2 }) {
                                    val langLabel = LANGS.find { it.code == targetLang }?.label ?: targetLang
                                    Text("查看 → $langLabel 全文")
                                }
                                Spacer(modifier = Modifier.width(8.dp))
                                ElevatedButton(onClick = { onRetake() }) { Text("重新拍摄") }
                            }
                        }
                    }
                }
            }
        }
    }
}
