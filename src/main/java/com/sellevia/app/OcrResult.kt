/*
 * Holds the full recognized text together with its positioned blocks.
 */
package com.sellevia.app

data class OcrResult(
    val fullText: String,
    val blocks: List<RecognizedBlock>
)
