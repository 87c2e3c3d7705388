/*
 * Builds the translate tab in Compose and the translation call behind it. TranslateScreen holds
 * the screen state as separate MutableState holders and passes the holders, not their values, into
 * helper composables and into doTranslateInternal. doTranslateInternal sets busy, calls
 * Engine.translate and writes output, error and lastSaved from the callback. A LoadEvent from
 * outside either restores a saved pair or starts a translation, and camera or gallery results open
 * PhotoTranslateDialog, whose import writes back into input and output. A shared image uri goes to
 * SharedImagePanel instead, which runs OCR and then translateAll, and drops OCR answers for a
 * bitmap it no longer shows.
 */
package com.sellevia.app

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import java.io.File

/** The translate tab: language row, clipboard banner, input card, result card and photo panel. */
@Composable
fun TranslateScreen(
    padding: PaddingValues,
    load: LoadEvent?,
    onLoadConsumed: () -> Unit,
    clipBanner: String?,
    onClipBannerAi: () -> Unit,
    onClipBannerDismiss: (String) -> Unit,
    shareImageUri: Uri?,
    onShareImageConsumed: () -> Unit,
) {
    val ctx = LocalContext.current
    val haptic = LocalHapticFeedback.current
    // Settings are read from Store once, when this screen first enters composition. Source and
    // target below take their starting codes from that read and are separate states after that.
    val settings = remember { mutableStateOf(Store.loadSettings()) }
    // Only the input uses rememberSaveable, so only the input survives activity recreation.
    // Output, errors and lookups start empty again.
    val input = rememberSaveable { mutableStateOf("") }
    val output = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val source = remember { mutableStateOf(settings.value.source) }
    val target = remember { mutableStateOf(settings.value.target) }
    val lastSaved = remember { mutableStateOf<HistoryItem?>(null) }
    // Input and result each keep their own token toggle, selected word, lookup flag and dictionary
    // entry, so a lookup in one card leaves the other card untouched.
    val showInputTokens = remember { mutableStateOf(false) }
    val selectedInputWord = remember { mutableStateOf<String?>(null) }
    val inputDictLoading = remember { mutableStateOf(false) }
    val inputDictEntry = remember { mutableStateOf<DictResult?>(null) }
    val showResultTokens = remember { mutableStateOf(false) }
    val selectedResultWord = remember { mutableStateOf<String?>(null) }
    val resultDictLoading = remember { mutableStateOf(false) }
    val resultDictEntry = remember { mutableStateOf<DictResult?>(null) }
    // Token lists are recomputed only when the text or its language changes. For example,
    // switching target from en to ja splits the current output again under ja.
    val inputTokens = remember(input.value, source.value) { Tokenizer.tokenize(input.value, source.value) }
    val resultTokens = remember(output.value, target.value) { Tokenizer.tokenize(output.value, target.value) }

    // Closes over all the screen states, so callers only choose which settings to use. Passing a
    // fresh state, as the auto branch below does, changes the engine for one call without touching
    // the screen's settings.
    fun translate(cfg: MutableState<Settings>) = doTranslateInternal(cfg, ctx, haptic, input, busy, error, output,
        selectedResultWord, resultDictEntry, source, target, lastSaved)

    // A history pick brings its saved translation; anything else is translated, with the AI
    // engine when auto is set.
    LaunchedEffect(load) {
        // A null event does nothing. The effect restarts each time load changes, including when
        // the caller clears it after consumption.
        val ev = load ?: return@LaunchedEffect
        input.value = ev.text
        // A non-empty dst means the pair is already translated, so no request is made. lastSaved
        // becomes the first history item with the same src and dst, or null if none matches.
        if (ev.dst.isNotEmpty()) {
            output.value = ev.dst
            error.value = null
            lastSaved.value = Store.loadHistory().firstOrNull { it.src == ev.text && it.dst == ev.dst }
        } else if (ev.auto) {
            // The copy sets engine to openai for this call only, and settings.value keeps the
            // values as loaded.
            translate(mutableStateOf(settings.value.copy(engine = "openai")))
        } else {
            translate(settings)
        }
        // Reported only after input and output are set and any translation has been started, so
        // the caller can drop the event.
        onLoadConsumed()
    }

    // Camera and gallery open the photo dialog; the retake of each goes back to its own source.
    var pendingPhoto by remember { mutableStateOf<File?>(null) }
    var dialogFile by remember { mutableStateOf<File?>(null) }
    var dialogUri by remember { mutableStateOf<Uri?>(null) }
    // TakePicture reports false when the capture is cancelled, and then no dialog opens.
    val takePicture = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        if (ok) dialogFile = pendingPhoto
    }
    // GetContent gives null when the user backs out, which leaves the dialog closed.
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) dialogUri = uri
    }
    fun openCamera() {
        // Creates the target file and its content uri. The file is remembered before launch
        // because the result callback receives only a boolean.
        val (file, uri) = Ocr.createCameraPhotoUri(ctx)
        pendingPhoto = file
        takePicture.launch(uri)
    }
    // The dialog stays open while either source is set. fromCamera is fixed at this composition,
    // so a retake goes back to the same kind of source.
    if (dialogFile != null || dialogUri != null) {
        val fromCamera = dialogFile != null
        // Clearing both fields makes the condition above false, which removes the dialog.
        val close = { dialogFile = null; dialogUri = null }
        PhotoTranslateDialog(
            photoFile = dialogFile,
            imageUri = dialogUri,
            initialTargetLang = target.value,
            onDismiss = close,
            onImportToMain = { src, dst ->
                input.value = src
                output.value = dst
                error.value = null
                close()
            },
            onRetake = {
                close()
                if (fromCamera) openCamera() else pickImage.launch("image/*")
            },
        )
    }

    Column(Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState())) {
        // LanguageRow is built once per context, and the value it returns is invoked on every
        // composition. It works through the shared source and target holders rather than copies of
        // their values.
        remember(ctx) { LanguageRow(source, ctx, target) }()

        if (clipBanner != null) {
            // The callback tells translate from close by comparing the input with the clip. With
            // clip "abc", translate sets the input to "abc" and so reports onClipBannerAi, while
            // close with input "x" reports onClipBannerDismiss("abc"). If the input already equals
            // the clip, close also reports the AI action.
            Surface(Modifier.padding(horizontal = 12.dp).fillMaxWidth(), shape = RoundedCornerShape(14.dp),
                color = MaterialTheme.colorScheme.primaryContainer) {
                // The banner's translate fills the input with the clip before it reports; its close
                // leaves the input as it was.
                ClipOfferRow(clipBanner, { if (input.value == clipBanner) onClipBannerAi() else onClipBannerDismiss(clipBanner) },
                    ctx, haptic, input, settings, busy, error, output, selectedResultWord, resultDictEntry, source, target, lastSaved)
            }
        }

        Surface(Modifier.padding(12.dp).fillMaxWidth(), shape = RoundedCornerShape(16.dp),
            color = MaterialTheme.colorScheme.surface, tonalElevation = 1.dp) {
            Column(Modifier.padding(12.dp)) {
                OutlinedTextField(
                    value = input.value,
                    onValueChange = { input.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("输入或粘贴要翻译的文字") },
                    minLines = 3,
                )
                // The helper objects are rebuilt on each composition from the current states and
                // tokens, and their Content runs inside the rows below.
                val inputRow = TranslateScreenInputRow(ctx, inputTokens, haptic, input, source, showInputTokens,
                    selectedInputWord, inputDictLoading, inputDictEntry)
                val clearAction = TranslateScreenClearAction(input, output, error, selectedInputWord)
                // The word tools and the clear action appear only once there is text.
                AnimatedVisibility(visible = input.value.isNotEmpty()) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        with(inputRow) { Content() }
                        Spacer(Modifier.weight(1f))
                        with(clearAction) { Content() }
                    }
                }
                val tokenColumn = TranslateScreenTokenColumn(inputTokens, haptic, selectedInputWord, inputDictLoading,
                    inputDictEntry, source)
                // The token column shows while the segment toggle below is on, and its lookups use
                // the source language.
                AnimatedVisibility(visible = showInputTokens.value) {
                    with(tokenColumn) { Content() }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = { openCamera() }) {
                        Icon(painterResource(R.drawable.ic_camera), contentDescription = "拍照翻译", tint = Color.Unspecified)
                    }
                    IconButton(onClick = { pickImage.launch("image/*") }) {
                        Icon(painterResource(R.drawable.ic_gallery), contentDescription = "相册翻译", tint = Color.Unspecified)
                    }
                    Surface(onClick = { showInputTokens.value = !showInputTokens.value }, shape = RoundedCornerShape(8.dp),
                        color = if (showInputTokens.value) MaterialTheme.colorScheme.primaryContainer else Color.Transparent) {
                        SegmentTokenLabel(showInputTokens)
                    }
                    Spacer(Modifier.weight(1f))
                    // Disabled while busy, so a second request cannot start before the first
                    // callback clears busy.
                    Button(onClick = { translate(settings) }, enabled = !busy.value) {
                        if (busy.value) CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                        else Text("翻译")
                    }
                }
            }
        }

        // The card appears for a result or an error. An error does not clear the output, so after
        // a failed run the earlier result may stay in an error-coloured card.
        if (output.value.isNotEmpty() || error.value != null) {
            Surface(Modifier.padding(horizontal = 12.dp).fillMaxWidth(), shape = RoundedCornerShape(16.dp),
                color = if (error.value != null) MaterialTheme.colorScheme.errorContainer else MaterialTheme.colorScheme.surface,
                tonalElevation = 1.dp) {
                Column {
                    // Gets the result states as holders rather than values, so writes made inside
                    // the card show up in the rest of the screen.
                    TranslateScreenColumnContent(resultTokens, error, ctx, haptic, settings, input, busy, output,
                        selectedResultWord, resultDictEntry, source, target, lastSaved, showResultTokens, resultDictLoading) {}
                }
            }
        }

        // Always composed. It keeps its own state and shows nothing until a shared uri opens it.
        SharedImagePanel(shareImageUri, onShareImageConsumed, settings.value, target)
    }
}

/**
 * Translates the input with the given settings. Blank input only shows a toast; a result goes to
 * the head of the history and becomes lastSaved.
 */
fun doTranslateInternal(
    settings: MutableState<Settings>,
    context: Context,
    haptic: HapticFeedback,
    input: MutableState<String>,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    output: MutableState<String>,
    selectedWord: MutableState<String?>,
    dictEntry: MutableState<DictResult?>,
    source: MutableState<String>,
    target: MutableState<String>,
    lastSaved: MutableState<HistoryItem?>,
) {
    // The text is read once here and passed on to the history save, so edits made while the
    // request runs do not change what is recorded.
    val text = input.value
    // Whitespace-only input counts as blank. For example, "  " only shows the toast and leaves
    // busy and the old result as they were.
    if (text.isBlank()) {
        toast(context, "请输入要翻译的内容")
        return
    }
    haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
    // busy is set, and the previous error and result-word lookup are cleared before the request,
    // so an old lookup is not shown beside the new result.
    busy.value = true
    error.value = null
    selectedWord.value = null
    dictEntry.value = null
    // The settings are read once, so the request and the history item use the same values even if
    // settings change meanwhile.
    val cfg = settings.value
    // The callback clears busy on every outcome. An error takes precedence over a result, and if
    // both are null only busy changes.
    Engine.translate(cfg.request(text, source.value, target.value)) { res, err ->
        busy.value = false
        if (err != null) {
            error.value = err
        } else if (res != null) {
            output.value = res
            // The item that saveHistoryItem returns becomes lastSaved, the same role the history
            // match plays for a loaded event.
            lastSaved.value = saveHistoryItem(cfg, text, res)
        }
    }
}

/** A pill with the language's label that opens a menu of LANGS, plus auto-detect where allowed. */
@Composable
fun LangPill(code: String, showAuto: Boolean, onCodeChange: (String) -> Unit, modifier: Modifier = Modifier) {
    // Each pill has its own open state, so each pill opens only its own menu.
    var open by remember { mutableStateOf(false) }
    Box(modifier) {
        Surface(onClick = { open = true }, shape = RoundedCornerShape(50), color = MaterialTheme.colorScheme.surfaceVariant,
            modifier = Modifier.fillMaxWidth()) {
            // "auto" is labelled directly here instead of going through langLabel.
            Text(if (code == "auto") "自动检测" else langLabel(code), textAlign = TextAlign.Center,
                modifier = Modifier.padding(vertical = 8.dp))
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // Auto-detect is put first only when showAuto is set. Choosing any entry reports its
            // code and closes the menu.
            val options = if (showAuto) listOf(Lang("auto", "自动检测")) + LANGS else LANGS
            options.forEach { l ->
                DropdownMenuItem(text = { LangPillLabel(l, code) }, onClick = { onCodeChange(l.code); open = false })
            }
        }
    }
}

@Composable
fun retryLabel() = Text("重试")

@Composable
fun speakIcon() = Icon(painterResource(R.drawable.ic_volume), contentDescription = "朗读译文", modifier = Modifier.size(20.dp))

@Composable
fun copyLabel() = Text("复制")

/** A shared image: OCR, its translation, the annotated image and the word lookups. */
@Composable
private fun SharedImagePanel(uri: Uri?, onConsumed: () -> Unit, settings: Settings, target: MutableState<String>) {
    val ctx = LocalContext.current
    var open by remember { mutableStateOf(false) }
    val ocrBusy = remember { mutableStateOf(false) }
    val transBusy = remember { mutableStateOf(false) }
    val ocrError = remember { mutableStateOf<String?>(null) }
    val transError = remember { mutableStateOf<String?>(null) }
    // 0 shows the image with the OCR details, and any other value shows the translation tokens, as
    // chosen by ViewModeToggle.
    val viewMode = remember { mutableIntStateOf(0) }
    val originalBitmap = remember { mutableStateOf<Bitmap?>(null) }
    val annotatedBitmap = remember { mutableStateOf<Bitmap?>(null) }
    val ocrResult = remember { mutableStateOf<OcrResult?>(null) }
    val fullTranslation = remember { mutableStateOf("") }
    // Starts as auto and is passed to translateAll as a holder. The OCR token list below is keyed
    // on it.
    val sourceLang = remember { mutableStateOf("auto") }
    // These are two separate lookup sets: one for words of the recognised text and one for words
    // of its translation.
    val showOcrTokens = remember { mutableStateOf(false) }
    val selectedOcrWord = remember { mutableStateOf<String?>(null) }
    val ocrDictLoading = remember { mutableStateOf(false) }
    val ocrDictEntry = remember { mutableStateOf<DictResult?>(null) }
    val showTokens = remember { mutableStateOf(false) }
    val selectedWord = remember { mutableStateOf<String?>(null) }
    val dictLoading = remember { mutableStateOf(false) }
    val dictEntry = remember { mutableStateOf<DictResult?>(null) }

    // Runs again for each new uri and first resets every result, so nothing from an earlier image
    // shows beside the new one.
    LaunchedEffect(uri) {
        if (uri == null) return@LaunchedEffect
        open = true
        ocrBusy.value = true; ocrError.value = null; ocrResult.value = null; transBusy.value = false; transError.value = null
        fullTranslation.value = ""; annotatedBitmap.value = null; viewMode.intValue = 0
        val bmp = Ocr.loadOrientedBitmap(ctx, uri)
        // The caller is told the uri is consumed as soon as loading has been tried, whether or not
        // a bitmap came back.
        onConsumed()
        originalBitmap.value = bmp
        // A null bitmap ends the effect here with an error, and recognition is not started.
        if (bmp == null) {
            ocrBusy.value = false
            ocrError.value = "无法读取该图片"
            return@LaunchedEffect
        }
        Ocr.recognize(bmp) { res ->
            if (originalBitmap.value !== bmp) return@recognize
            ocrBusy.value = false
            res.onSuccess {
                ocrResult.value = it
                // Translation starts only after recognition succeeds, and it uses the target code
                // as it is at that moment.
                translateAll(settings, transBusy, transError, fullTranslation, sourceLang, originalBitmap, annotatedBitmap, it, target.value)
            }
            // A failure without a message falls back to a fixed text.
            res.onFailure { ocrError.value = it.message ?: "识别失败" }
        }
    }
    // The effect above stays registered while the panel is closed. The close button only hides the
    // panel, and the next uri sets open again.
    if (!open) return

    // Empty until recognition succeeds. After that, the full recognised text is split with the
    // current sourceLang.
    val ocrTokens = remember(ocrResult.value, sourceLang.value) {
        ocrResult.value?.let { Tokenizer.tokenize(it.fullText, sourceLang.value) } ?: emptyList()
    }
    val transTokens = remember(fullTranslation.value, target.value) { Tokenizer.tokenize(fullTranslation.value, target.value) }
    Surface(Modifier.padding(12.dp).fillMaxWidth(), shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surface, tonalElevation = 1.dp) {
        Column {
            Row(verticalAlignment = Alignment.CenterVertically) {
                OcrStatusRow(ocrBusy, transBusy, ocrError, viewMode, annotatedBitmap, ocrResult)
                Spacer(Modifier.weight(1f))
                ViewModeToggle(viewMode)
                IconButton(onClick = { open = false }) { Icon(Icons.Filled.Close, contentDescription = "关闭图片翻译") }
            }
            if (viewMode.intValue == 0) {
                // The annotated image is shown once it exists, and before that the plain bitmap is
                // shown.
                val shown = annotatedBitmap.value ?: originalBitmap.value
                if (shown != null) Image(shown.asImageBitmap(), contentDescription = "标注图",
                    modifier = Modifier.fillMaxWidth(), contentScale = ContentScale.Fit)
                ocrResult.value?.let {
                    PhotoTranslateColumnContent(it, ocrTokens, ctx, showOcrTokens, selectedOcrWord, ocrDictLoading,
                        ocrDictEntry, sourceLang)()
                }
            } else {
                PhotoTranslateTokenColumn(transTokens, ctx, target, fullTranslation, showTokens, selectedWord, dictLoading,
                    dictEntry, transBusy, transError, ocrResult, settings, sourceLang, originalBitmap, annotatedBitmap)
            }
        }
    }
}
