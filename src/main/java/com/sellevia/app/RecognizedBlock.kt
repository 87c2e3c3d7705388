/*
 * One text block with its bounding Rect; translation is a var, so it can be filled in later.
 */
package com.sellevia.app

import android.graphics.Rect

data class RecognizedBlock(
    val text: String,
    val boundingBox: Rect,
    var translation: String = ""
)
