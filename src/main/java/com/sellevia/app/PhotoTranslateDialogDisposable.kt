/*
 * When the dialog's effect leaves composition, releases Ocr, then recycles the annotated and
 * original bitmaps held in state, skipping any that are null.
 */
package com.sellevia.app

import android.graphics.Bitmap
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class PhotoTranslateDialogDisposable(
    private val annotatedBitmapState: MutableState<Bitmap?>,
    private val originalBitmapState: MutableState<Bitmap?>
) : DisposableEffectResult {
    override fun dispose() {
        Ocr.release()
        annotatedBitmapState.value?.recycle()
        originalBitmapState.value?.recycle()
    }
}
