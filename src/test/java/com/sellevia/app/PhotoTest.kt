package com.sellevia.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.graphics.Bitmap
import android.graphics.Canvas
import kotlin.math.abs
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Photo translation through the app: shared images and the gallery, OCR by the ML Kit stand-in. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotoTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var scenario: ActivityScenario<MainActivity>

    @After fun close() = scenario.close()

    private fun image(bytes: ByteArray? = null, name: String = "picked.png"): Uri {
        val f = File(ctx.cacheDir, name)
        f.writeBytes(bytes ?: javaClass.getResourceAsStream("/words.png")!!.readBytes())
        return Uri.fromFile(f)
    }

    private fun waitFor(text: String, substring: Boolean = false) =
        rule.waitUntil(20000) { rule.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

    private fun click(text: String) = rule.onAllNodes(hasText(text) and hasClickAction()).onFirst()
        .performSemanticsAction(SemanticsActions.OnClick)

    /** Opens the gallery from the translate screen and answers the picker with the given image. */
    private fun pickFromGallery(uri: Uri) {
        Store.init(ctx)
        scenario = ActivityScenario.launch(MainActivity::class.java)
        rule.onNodeWithContentDescription("相册翻译").performClick()
        scenario.onActivity { a ->
            val picker = shadowOf(a).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
            shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
    }

    /** The shown image as the window draws it. */
    private fun shownImage(): Bitmap {
        val box = rule.onNodeWithContentDescription("标注图").fetchSemanticsNode().boundsInRoot
        lateinit var screen: Bitmap
        scenario.onActivity { a ->
            val v = a.window.decorView
            screen = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) }
        }
        return Bitmap.createBitmap(screen, box.left.toInt(), box.top.toInt(), box.width.toInt(), box.height.toInt())
    }

    private fun share(uri: Uri, settings: Settings) {
        Store.init(ctx)
        Store.saveSettings(settings)
        scenario = ActivityScenario.launch(Intent(ctx, MainActivity::class.java).setAction(Intent.ACTION_SEND)
            .setType("image/png").putExtra(Intent.EXTRA_STREAM, uri))
        waitFor("HELLO WORLD")
    }

    @Test fun sharedImageIsRecognisedTranslatedAndAnnotated() {
        val uri = image()
        // A refused translation leaves the original on show.
        share(uri, Settings(engine = "deepl"))
        waitFor("识别完成 (11 字)")
        val original = shownImage()
        scenario.close()
        share(uri, Settings())
        waitFor("已在图片上标注翻译 ✓")
        val annotated = shownImage()
        var changed = 0
        for (x in 0 until original.width) for (y in 0 until original.height) {
            if (abs((annotated.getPixel(x, y) and 0xFF) - (original.getPixel(x, y) and 0xFF)) > 100) changed++
        }
        assertTrue(changed > original.width * original.height / 20)
        assertEquals("[zh-CN] HELLO WORLD", Store.loadHistory().first { it.src == "HELLO WORLD" }.dst)
        click("译文")
        waitFor("[zh-CN] HELLO WORLD")
    }

    @Test fun galleryImageOpensTheDialogWhoseTranslationImportsToTheMainScreen() {
        pickFromGallery(image())
        waitFor("拍照翻译")
        waitFor("画面")
        click("OCR原文")
        waitFor("HELLO WORLD")
        click("全文译")
        waitFor("[zh-CN] HELLO WORLD")
        click("导入主界面")
        rule.waitUntil(5000) { rule.onAllNodes(hasText("拍照翻译")).fetchSemanticsNodes().isEmpty() }
        rule.onNode(hasSetTextAction() and hasText("HELLO WORLD")).assertExists()
        waitFor("[zh-CN] HELLO WORLD")
    }

    /** An AI endpoint on this machine that holds each request in [held] until the test answers it. */
    private val held = LinkedBlockingQueue<HttpExchange>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex -> ex.requestBody.readBytes(); held.put(ex) }
        start()
    }
    private val heldAi = Settings(engine = "openai", oaKey = "k", oaBase = "http://127.0.0.1:${server.address.port}")

    @After fun stopServer() = server.stop(0)

    private fun answer(status: Int, content: String) {
        val ex = held.take()
        val body = JSONObject().put("choices", JSONArray().put(JSONObject().put("message", JSONObject().put("content", content))))
            .toString().toByteArray()
        ex.sendResponseHeaders(status, body.size.toLong()); ex.responseBody.use { it.write(body) }
    }

    @Test fun aTranslationStillPendingWhenThePhotoChangesIsDropped() {
        Store.init(ctx)
        Store.saveSettings(heldAi)
        val photo = mutableStateOf(image())
        scenario = ActivityScenario.launch(MainActivity::class.java)
        scenario.onActivity { it.setContent { PhotoTranslateDialog(imageUri = photo.value, onDismiss = {}, onImportToMain = { _, _ -> }, onRetake = {}) } }
        waitFor("画面")
        awaitMain { held.size == 1 }
        photo.value = image(name = "second.png")
        rule.waitForIdle()
        awaitMain(20000) { held.size == 2 }
        click("全文译")
        answer(200, "旧图译文")
        answer(500, "")
        waitFor("API 500", substring = true)
    }

    @Test fun aSecondSharedImageDropsTheFirstOnesPendingTranslation() {
        share(image(), heldAi)
        awaitMain { held.size == 2 }
        scenario.onActivity { it.sharedImageUri.value = image(name = "second.png") }
        rule.waitForIdle()
        awaitMain(20000) { held.size == 4 }
        repeat(2) { answer(500, "") }
        repeat(2) { answer(200, "新图译文") }
        click("译文")
        waitFor("新图译文")
    }

    @Test fun unreadableImageSaysSo() {
        pickFromGallery(image("not an image".toByteArray()))
        waitFor("无法读取该图片", substring = true)
    }
}
