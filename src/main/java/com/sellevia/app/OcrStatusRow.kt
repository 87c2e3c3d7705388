/*
 * Shows a one-line status for text recognition and on-image translation, choosing one of three
 * branches in priority order: busy, then error, then done. It only reads the states passed in.
 * Other code writes them, and Compose redraws the row whenever any of them changes.
 */
package com.sellevia.app

import android.graphics.Bitmap
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun OcrStatusRow(
    ocrBusy: MutableState<Boolean>,
    transBusy: MutableState<Boolean>,
    ocrError: MutableState<String?>,
    viewMode: MutableIntState,
    annotatedBitmap: MutableState<Bitmap?>,
    ocrResult: MutableState<OcrResult?>,
) {
    Row(
        modifier = Modifier
            .padding(horizontal = 8.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Busy takes priority over an error, so a stale ocrError stays hidden until both flags
        // clear. When both jobs run, the recognition label is shown because ocrBusy is checked
        // first.
        if (ocrBusy.value || transBusy.value) {
            CircularProgressIndicator(
                modifier = Modifier.size(12.dp),
                color = MaterialTheme.colorScheme.primary,
                strokeWidth = 2.dp,
            )
            Spacer(Modifier.width(6.dp))
            Text(
                if (ocrBusy.value) "正在高精度文字识别…" else "正在生成图上译文…",
                style = MaterialTheme.typography.labelSmall,
            )
        } else if (ocrError.value != null) {
            // Only a fixed failure label appears here, and the message held in ocrError is not
            // displayed.
            Text(
                "识别失败",
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.labelSmall,
            )
        } else {
            // The "annotated" message needs both viewMode 0 and a non-null bitmap. Otherwise the
            // row shows the character length of fullText, falling back to 0 when there is no
            // result or no text. For example, a 12-character fullText shows 12.
            val resultText = if (
                viewMode.intValue == 0 &&
                annotatedBitmap.value != null
            ) {
                "已在图片上标注翻译 ✓"
            } else {
                "识别完成 (${ocrResult.value?.fullText?.length ?: 0} 字)"
            }
            Text(
                resultText,
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}
