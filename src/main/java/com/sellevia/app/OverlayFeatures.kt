/*
 * Four on/off feature switches for the overlay, each on unless set false.
 */
package com.sellevia.app

data class OverlayFeatures(
    val aiReplies: Boolean = true,
    val dictionary: Boolean = true,
    val tts: Boolean = true,
    val sentenceTranslation: Boolean = true
)
