/*
 * Splits text into word tokens with a locale-aware BreakIterator. If that yields nothing or
 * throws, a Unicode regex splits the text instead.
 */
package com.sellevia.app

import java.text.BreakIterator
import java.util.Locale

object Tokenizer {

  fun tokenize(text: String, lang: String = "auto"): List<String> {
    val trimmed = text.trim()
    if (trimmed.isEmpty()) return emptyList()

    // Codes not listed here, including the default "auto", use US word rules.
    val locale =
      when (lang) {
        "zh",
        "zh-CN",
        "zh-TW" -> Locale.CHINA
        "ja" -> Locale.JAPAN
        "ko" -> Locale.KOREA
        "de" -> Locale.GERMANY
        "fr" -> Locale.FRANCE
        "es" -> Locale("es")
        "ru" -> Locale("ru")
        else -> Locale.US
      }

    val result = mutableListOf<String>()
    try {
      val iterator = BreakIterator.getWordInstance(locale)
      iterator.setText(trimmed)
      var start = iterator.first()
      var end = iterator.next()
      while (end != BreakIterator.DONE) {
        // Each span between consecutive breaks is a candidate, and spaces and punctuation come out
        // as spans of their own.
        val word = trimmed.substring(start, end)
        start = end
        end = iterator.next()
        val cleaned =
          word.trim { ch ->
            ch <= ' ' ||
              ch in ".,?!;:，。？！；：“”‘’\"'()[]{}<>/\\|`~@#\$%^&*-_=+"
          }
        // Only spans holding a letter or digit are kept, so a span that is pure punctuation, such
        // as "--", is dropped.
        if (cleaned.isNotEmpty() && cleaned.any { it.isLetterOrDigit() }) {
          result += cleaned
        }
      }
    } catch (e: Exception) {
      // Ignored: the regex fallback below handles the text instead.
    }

    if (result.isEmpty()) {
      // Words joined by apostrophes or hyphens stay whole, so "don't" and "well-known" are one
      // token each.
      result += Regex("[\\p{L}\\p{N}]+(?:['’\\-][\\p{L}\\p{N}]+)*")
        .findAll(trimmed)
        .map { it.value }
    }
    return result
  }
}
