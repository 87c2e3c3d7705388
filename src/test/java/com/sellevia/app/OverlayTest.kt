/*
 * Runs FloatingTranslateService under Robolectric and works its panel through the views it adds to
 * the window manager. views flattens a view tree depth-first, and panel picks the first view of a
 * type, optionally with exact text, from the window added last. results lists the text of every
 * TextView there. openPanel expects the bubble as the only window, and a tap on it adds the panel
 * as a second window. Before each test, drawing over other apps is allowed and the settings have
 * the overlay on with an own AI key.
 */
package com.sellevia.app

import android.content.ClipboardManager
import android.content.Context
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

/** The floating overlay as a service, its network answers from the stand-in server. */
@RunWith(AndroidJUnit4::class)
class OverlayTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    /**
     * A getter, so each use extracts the window manager's shadow again and sees the windows added
     * so far.
     */
    private val wm get() = Shadow.extract<ShadowWindowManagerImpl>(ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager)

    @Before fun enable() {
        ShadowSettings.setCanDrawOverlays(true)
        Store.init(ctx)
        Store.saveSettings(Settings(overlayEnabled = true, oaKey = "own-key", oaBase = "http://localhost:8089/v1"))
    }

    private fun views(root: View): List<View> =
        listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()

    /**
     * first throws when nothing matches, so a missing control fails the test at once.
     */
    private inline fun <reified T : View> panel(text: String? = null) =
        views(wm.views.last()).filterIsInstance<T>().first { text == null || (it as? TextView)?.text?.toString() == text }

    /**
     * Sends a raw down and up at local (5, 5), 50 ms apart, instead of calling performClick, so
     * the view's touch handling sees a complete tap.
     */
    private fun tap(v: View) {
        val t = SystemClock.uptimeMillis()
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5f, 5f, 0))
    }

    private fun results() = views(wm.views.last()).filterIsInstance<TextView>().map { it.text.toString() }

    /** Starts the service and opens the panel with a tap on the bubble. */
    private fun openPanel() {
        // startCommand(0, 1) passes no flags and start id 1, after which the bubble should be the
        // only window.
        Robolectric.buildService(FloatingTranslateService::class.java).create().startCommand(0, 1)
        assertEquals(1, wm.views.size)
        tap(wm.views.single())
        assertEquals(2, wm.views.size)
    }

    @Test fun theAppStartsTheOverlayWhenItMayDraw() {
        ActivityScenario.launch(MainActivity::class.java).use {
            // Passes only if launching MainActivity started the service, as read from the
            // application's queue of started services.
            assertEquals(FloatingTranslateService::class.java.name, shadowOf(ctx as android.app.Application).nextStartedService.component!!.className)
        }
    }

    @Test fun normalModeTranslatesIntoTheChosenTargetAndCopies() {
        openPanel()
        // The listener is called directly with position 2, and the test expects that choice to be
        // stored as target en.
        panel<Spinner>().apply { onItemSelectedListener!!.onItemSelected(this, null, 2, 2) }
        assertEquals("en", Store.loadSettings().target)
        panel<EditText>().setText("你好")
        panel<Button>("翻译").performClick()
        // Polls until the translated text is in the panel. The next lines check that the same text
        // was also put on the clipboard.
        awaitMain { "[en] 你好" in results() }
        val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("[en] 你好", cm.primaryClip!!.getItemAt(0).text)
    }

    @Test fun ecommerceModeListsTheAiReplies() {
        openPanel()
        // Clicking the mode's label stores ecommerce as the overlay mode at once.
        panel<TextView>("商 电商快回").performClick()
        assertEquals("ecommerce", Store.loadSettings().overlayMode)
        panel<Spinner>().apply { onItemSelectedListener!!.onItemSelected(this, null, 3, 3) }
        assertEquals("ja", Store.loadSettings().overlayReplyTarget)
        panel<EditText>().setText("Where is my parcel?")
        panel<Button>("AI 回复").performClick()
        // Replies are counted by their leading bracket until there are three. Each one must then
        // carry a line translated into the chosen reply language.
        awaitMain { results().count { it.startsWith("【") } == 3 }
        assertEquals(3, results().count { it.contains("\n[日本語] ") })
    }

    @Test fun theServiceStartedAloneShowsTheStoredConfig() {
        val payload = JSONObject().put("schemaVersion", 1).put("header", JSONObject().put("title", "Stored config"))
            .put("modes", JSONArray().put(JSONObject().put("id", "normal")))
        // commit writes synchronously, so the payload is stored before the service starts.
        ctx.getSharedPreferences("sellevia_remote_config", Context.MODE_PRIVATE).edit()
            .putString("verified_payload", payload.toString()).commit()
        openPanel()
        // The header title from the stored payload must appear in the panel.
        assertTrue("Stored config" in results())
    }

    @Test fun blankTextSendsNothing() {
        openPanel()
        panel<Button>("翻译").performClick()
        // Blank input leaves a prompt in the panel instead of a result.
        assertEquals(true, "请先输入文字" in results())
    }
}
