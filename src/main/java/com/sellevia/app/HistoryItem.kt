package com.sellevia.app

/** One entry in the translation history. */
data class HistoryItem(
    val src: String,
    val dst: String,
    val engine: String,
    val time: Long,
    val fav: Boolean         // starred
)
