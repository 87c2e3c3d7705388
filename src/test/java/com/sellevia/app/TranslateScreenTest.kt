package com.sellevia.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import android.speech.tts.TextToSpeech
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowToast

/** The translate tab through MainActivity, its network answers from the stand-in server. */
@RunWith(AndroidJUnit4::class)
class TranslateScreenTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    private var scenario: ActivityScenario<MainActivity>? = null

    @After fun close() { scenario?.close() }

    /** Saves the settings and a clip, then starts the app (with an intent when given). */
    private fun start(settings: Settings = Settings(), clip: String? = null, intent: Intent? = null) {
        Store.init(ctx)
        Store.saveSettings(settings)
        if (clip != null) (ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
            .setPrimaryClip(ClipData.newPlainText("c", clip))
        scenario = if (intent != null) ActivityScenario.launch(intent) else ActivityScenario.launch(MainActivity::class.java)
    }

    private fun button(text: String) = rule.onAllNodes(hasText(text) and hasClickAction() and !isSelectable())
    private fun waitFor(text: String): SemanticsNodeInteraction {
        rule.waitUntil(15000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
        return rule.onAllNodes(hasText(text)).onFirst()
    }

    @Test fun typedTextIsTranslatedAndSavedAtTheHeadOfTheHistory() {
        start()
        rule.onNode(hasSetTextAction()).performTextInput("hello")
        button("翻译").onLast().performClick()
        waitFor("[zh-CN] hello")
        assertEquals(HistoryItem("hello", "[zh-CN] hello", "free", 0, false), Store.loadHistory().single().copy(time = 0))
    }

    @Test fun blankInputSendsNoRequest() {
        start()
        button("翻译").onLast().performClick()
        rule.waitForIdle()
        assertEquals("请输入要翻译的内容", ShadowToast.getTextOfLatestToast())
        assertTrue(Store.loadHistory().isEmpty())
    }

    @Test fun aResultWordOpensTheDictionaryCard() {
        start()
        rule.onNode(hasSetTextAction()).performTextInput("hello world")
        button("翻译").onLast().performClick()
        waitFor("[zh-CN] hello world")
        rule.onAllNodes(hasText("分词") and hasClickAction()).onLast().performClick()
        // below the fold of the small test screen, so clicked through its semantics
        rule.onAllNodes(hasText("world") and hasClickAction()).onFirst().performSemanticsAction(SemanticsActions.OnClick)
        waitFor("· n. world 的释义")
    }

    @Test fun theInputIsSpokenOnceTheEngineIsReady() {
        start()
        rule.onNode(hasSetTextAction()).performTextInput("hello")
        rule.onNodeWithContentDescription("播放原文").performClick()
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals("hello", shadowOf(tts).lastSpokenText)
    }

    @Test fun aHistoryPickReopensItsSavedTranslation() {
        start()
        Store.saveHistory(listOf(HistoryItem("saved words", "已保存的译文", "deepl", 1000, false)))
        rule.onAllNodes(hasText("历史") and isSelectable()).onFirst().performClick()
        rule.onNodeWithText("saved words").performClick()
        waitFor("已保存的译文")
        rule.onNode(hasSetTextAction() and hasText("saved words")).assertExists()
        rule.onNodeWithText("DeepL").assertExists()
    }

    @Test fun theTypedInputSurvivesAVisitToTheHistory() {
        start()
        rule.onNode(hasSetTextAction()).performTextInput("draft: two blue mugs")
        rule.onAllNodes(hasText("历史") and isSelectable()).onFirst().performClick()
        rule.onAllNodes(hasText("翻译") and isSelectable()).onFirst().performClick()
        rule.onNode(hasSetTextAction() and hasText("draft: two blue mugs")).assertExists()
    }

    @Test fun sharedTextIsTranslatedWithTheAiEngine() {
        val share = Intent(ctx, MainActivity::class.java).setAction(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, "shared words")
        start(Settings(oaKey = "own-key", oaBase = "http://localhost:8089/v1"), intent = share)
        waitFor("[简体中文] shared words")
        assertEquals("openai", Store.loadHistory().first().engine)
    }

    @Test fun clipboardDialogOffersToTranslate() {
        start(clip = "copied words")
        waitFor("检测到新的复制内容")
        button("只翻译").onFirst().performClick()
        waitFor("[zh-CN] copied words")
        assertEquals("copied words", Store.lastClip)
    }

    @Test fun clipboardBannerTranslatesOnTap() {
        start(Settings(clipAction = "banner"), clip = "banner words")
        waitFor("剪贴板内容")
        button("翻译").onFirst().performClick()
        waitFor("[zh-CN] banner words")
    }

    @Test fun clipboardAutoModeTranslatesAtOnceAndOffSendsNothing() {
        start(Settings(clipAction = "auto", oaKey = "own-key", oaBase = "http://localhost:8089/v1"), clip = "auto words")
        waitFor("[简体中文] auto words")
        assertEquals("已自动填入剪贴板内容并翻译", ShadowToast.getTextOfLatestToast())
        scenario!!.close()
        start(Settings(clipEnabled = false), clip = "ignored words")
        rule.waitForIdle()
        assertTrue(rule.onAllNodes(hasText("检测到新的复制内容")).fetchSemanticsNodes().isEmpty())
        assertEquals("auto words", Store.lastClip)
    }
}
