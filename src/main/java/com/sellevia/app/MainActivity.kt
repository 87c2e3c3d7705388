/*
 * Takes text or images shared through ACTION_SEND intents and text from the clipboard, and
 * publishes each into Compose state fields that the UI set up in onCreate can observe. onCreate
 * initializes Store and RemoteConfig before anything reads them, restores the last seen clipboard
 * text, then handles the launching intent; onNewIntent routes later shares through the same
 * handler. Clipboard checks run on focus gain and on resume. Each new text either becomes a
 * LoadEvent in auto mode or a pending offer, and markClipHandled records a text as seen and clears
 * the offer.
 */
package com.sellevia.app

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf

class MainActivity : ComponentActivity() {

    /**
     * Last clipboard text acted on, seeded from Store.lastClip so a restart does not offer the
     * same text again.
     */
    private var lastClip: String? = null
    internal val sharedText = mutableStateOf<String?>(null)
    internal val sharedImageUri = mutableStateOf<Uri?>(null)
    internal val clipOffer = mutableStateOf<String?>(null)       // suggestion to ask about
    internal val clipAutoLoad = mutableStateOf<LoadEvent?>(null) // auto-mode: load in-app
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Store.init(this)
        RemoteConfig.init(this)
        RemoteConfig.refresh(this)
        lastClip = Store.lastClip
        handleIntent(intent)
        setContent {
            SelleViaTheme {
                AppRoot(this)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent?) {
        // Only ACTION_SEND with a MIME type is handled; other intents leave every state field
        // unchanged.
        if (intent == null || intent.action != Intent.ACTION_SEND) return
        val type = intent.type ?: return
        when {
            type.startsWith("text/") -> {
                val text = intent.getStringExtra(Intent.EXTRA_TEXT)
                if (!text.isNullOrBlank()) sharedText.value = text
            }
            type.startsWith("image/") -> {
                // On API 33 and up the typed overload is used, and older releases fall back to the
                // untyped call.
                val uri: Uri? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
                else @Suppress("DEPRECATION") intent.getParcelableExtra(Intent.EXTRA_STREAM)
                if (uri != null) sharedImageUri.value = uri
            }
        }
    }

    /** Read the clipboard; in auto mode hand it to the in-app translator, else offer via dialog. */
    fun checkClipboard() {
        val settings = Store.loadSettings()
        if (!settings.clipEnabled) return
        try {
            val cm = getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return
            if (!cm.hasPrimaryClip()) return
            val clip = cm.primaryClip ?: return
            if (clip.itemCount == 0) return
            val item = clip.getItemAt(0) ?: return
            val text = item.coerceToText(this)?.toString()?.trim() ?: return
            // Text is skipped if it matches either the in-memory copy or the persisted copy, so
            // each clip is offered once.
            if (text.isBlank() || text == lastClip
                || text == Store.lastClip) return
            if (text == sharedText.value) return  // already handling the same share intent
            // Clips of 5000 characters or more are ignored.
            if (text.length >= 5000) return
            // Both copies are updated before dispatch, so a later focus or resume event sees this
            // text as already handled.
            lastClip = text
            Store.lastClip = text
            if (settings.clipAction == "auto") clipAutoLoad.value = LoadEvent(text, auto = true)
            else clipOffer.value = text
        } catch (_: Exception) {
            // Ignore clipboard read failures.
        }
    }

    // Read the clipboard when the window gains focus...
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) checkClipboard()
    }

    // ...and also on resume, when the window is already focused at resume time.
    override fun onResume() {
        super.onResume()
        // Turn the overlay setting off if the overlay permission is gone.
        val s = Store.loadSettings()
        // With overlay permission gone, the setting is switched off instead of starting the
        // service.
        if (s.overlayEnabled) {
            if (OverlayPermission.canDraw(this)) FloatingTranslateService.start(this)
            else Store.saveSettings(s.copy(overlayEnabled = false))
        }
        // If the window has no focus yet, the check is posted to run after pending UI work. When
        // focus arrives later, onWindowFocusChanged does the check.
        if (hasWindowFocus()) checkClipboard()
        else window.decorView.post { if (hasWindowFocus()) checkClipboard() }
    }

    /**
     * A null or blank text only clears the offer without changing what counts as seen.
     */
    fun markClipHandled(text: String?) {
        if (!text.isNullOrBlank()) {
            lastClip = text
            Store.lastClip = text
        }
        clipOffer.value = null
    }

    override fun onDestroy() {
        Tts.shutdown()
        super.onDestroy()
    }

}
