/*
 * Speaks text through one lazily created Android TextToSpeech engine shared by all callers. The
 * first speak call creates the engine and speaks from its init callback. Later calls speak only
 * after init has succeeded, so calls made while init is still pending are dropped. A failed init
 * shows a toast and calls shutdown, which clears the engine so the next speak call tries to create
 * it again.
 */
package com.sellevia.app

import android.content.Context
import android.speech.tts.TextToSpeech
import java.util.Locale

/**
 * Text-to-Speech helper. Keeps a single engine instance and shows a Toast
 * when the system TTS engine fails to initialise.
 */
object Tts {
    private var tts: TextToSpeech? = null
    private var ready = false

    /**
     * Language codes map to locales, and any code not listed here, such as "pt", falls back to the
     * device default locale.
     */
    private val locales = mapOf(
        "zh" to Locale.CHINA,
        "zh-CN" to Locale.CHINA,
        "zh-TW" to Locale.TRADITIONAL_CHINESE,
        "en" to Locale.US,
        "ja" to Locale.JAPAN,
        "ko" to Locale.KOREA,
        "de" to Locale.GERMANY,
        "fr" to Locale.FRANCE,
        "ru" to Locale("ru"),
        "es" to Locale("es"),
    )

    fun speak(ctx: Context, text: String, lang: String) {
        if (text.isBlank()) return
        if (tts == null) {
            tts = TextToSpeech(ctx.applicationContext) { status ->
                ready = status == TextToSpeech.SUCCESS
                if (ready) speakNow(ctx, text, lang) else {
                    toast(ctx, "系统语音朗读引擎初始化失败，可在系统设置中检查文字转语音(TTS)引擎")
                    shutdown()
                }
            }
        } else if (ready) {
            speakNow(ctx, text, lang)
        }
    }

    private fun speakNow(ctx: Context, text: String, lang: String) {
        val engine = tts ?: return
        val loc = locales[lang] ?: Locale.getDefault()
        val r = engine.setLanguage(loc)
        // Fall back to the default locale when the requested language is unavailable
        if (r == TextToSpeech.LANG_MISSING_DATA || r == TextToSpeech.LANG_NOT_SUPPORTED) {
            engine.setLanguage(Locale.getDefault())
        }
        // QUEUE_FLUSH drops any utterance still playing or queued, so each new call interrupts the
        // previous one.
        engine.speak(text, TextToSpeech.QUEUE_FLUSH, null, "tg")
    }

    fun shutdown() {
        tts?.shutdown(); tts = null; ready = false
    }
}
