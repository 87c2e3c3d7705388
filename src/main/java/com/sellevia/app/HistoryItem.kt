package com.sellevia.app

/** One entry in the translation history. */
data class HistoryItem(
    val src: String,
    val dst: String,
    val engine: String,
    val time: Long,
    val fav: Boolean         // starred
)

// stores the pair at the head of the history, replacing an identical older entry
fun saveHistoryItem(cfg: Settings, src: String, dst: String): HistoryItem {
    val item = HistoryItem(src, dst, cfg.engine, System.currentTimeMillis(), false)
    val history = Store.loadHistory().toMutableList()
    history.removeAll { it.src == src && it.dst == dst }
    history.add(0, item)
    Store.saveHistory(history)
    return item
}
