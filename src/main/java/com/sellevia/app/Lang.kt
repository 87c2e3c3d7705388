package com.sellevia.app

/** A language {code, label}. */
data class Lang(val code: String, val label: String)

/** Target languages, in the order the overlay spinners index them. */
val LANGS = listOf(
    Lang("zh-CN", "简体中文"),
    Lang("zh-TW", "繁體中文"),
    Lang("en", "English"),
    Lang("ja", "日本語"),
    Lang("ko", "한국어"),
    Lang("fr", "Français"),
    Lang("de", "Deutsch"),
    Lang("es", "Español"),
    Lang("ru", "Русский"),
)

/** Maps a language code onto LANGS' codes; "auto" and unknown codes come back trimmed. */
fun normalizeLangCode(code: String): String {
    val c = code.trim()
    val k = c.replace('_', '-').lowercase()
    return when (k) {
        "zh", "zh-cn", "zh-hans", "zh-chs", "zh-sg", "zh-hans-cn" -> "zh-CN"
        "zh-tw", "zh-hant", "zh-cht", "zh-hk", "zh-hant-tw" -> "zh-TW"
        else -> LANGS.firstOrNull { k == it.code.lowercase() || k.startsWith(it.code.lowercase() + "-") }?.code ?: c
    }
}

fun langLabel(code: String): String = LANGS.firstOrNull { it.code == code }?.label ?: code
