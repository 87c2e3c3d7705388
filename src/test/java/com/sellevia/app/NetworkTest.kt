/*
 * Drives Engine, Dict, Cloud and RemoteConfig through their callback APIs and checks what they
 * deliver. Each helper stores the callback's values in a local, waits with awaitMain until the
 * local is set, and returns it, so the callback calls read as plain functions. Store is
 * initialised before each test, because the tests write a token or settings into it. One test runs
 * its own HttpServer to script the AI reply text.
 */
package com.sellevia.app

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

/** Engine, Dict and RemoteConfig against the stand-in server (stubs/server). */
@RunWith(AndroidJUnit4::class)
class NetworkTest {
    private val ctx = ApplicationProvider.getApplicationContext<android.app.Application>()

    @Before fun init() = Store.init(ctx)

    /**
     * out holds the (text, error) pair from the callback, and the !! relies on awaitMain having
     * seen out set.
     */
    private fun translate(req: TransReq): Pair<String?, String?> {
        var out: Pair<String?, String?>? = null
        Engine.translate(req) { t, e -> out = t to e }
        awaitMain { out != null }
        return out!!
    }

    private fun replies(target: String): Pair<List<RecommendedReply>?, String?> {
        var out: Pair<List<RecommendedReply>?, String?>? = null
        Engine.recommendReplies("Where is my parcel?", target) { r, e -> out = r to e }
        awaitMain { out != null }
        return out!!
    }

    private fun lookup(word: String, lang: String): DictResult {
        var out: Result<DictResult>? = null
        Dict.lookup(word, lang) { out = it }
        awaitMain { out != null }
        // getOrThrow makes a failed lookup fail the test with the lookup's own exception.
        return out!!.getOrThrow()
    }

    @Test fun freeEngineFallsThroughToAWorkingService() {
        // The target goes in as zh_cn and comes back tagged zh-CN, so the code is normalised
        // before the request.
        assertEquals("[zh-CN] hello" to null, translate(TransReq("free", "hello", "auto", "zh_cn")))
    }

    @Test fun deeplAndOwnKeyOpenAiFollowTheirRequests() {
        assertEquals("[DE] hello" to null, translate(TransReq("deepl", "hello", "auto", "DE", apiKey = "k:fx")))
        val ai = TransReq("openai", "hello", "auto", "ja", "own-key", "http://localhost:8089/v1", "m", "academic")
        assertEquals("[日本語] hello" to null, translate(ai))
    }

    @Test fun memberAiNeedsALoginAndThenUsesIt() {
        val req = TransReq("openai", "hello", "auto", "ja")
        // An openai request with no apiKey and no stored token is refused with this message and
        // gets no translation.
        assertEquals(null to "AI 翻译需要登录会员账号，或在设置中填写自备 API Key", translate(req))
        var token: String? = null
        Cloud.login("member@example.com", "pw") { r -> token = r.getOrThrow().getString("token") }
        awaitMain { token != null }
        // Storing the token is the only change before the second call, and that call now succeeds.
        // The same login also gives three recommended replies.
        Store.token = token
        assertEquals("[ja] hello" to null, translate(req))
        assertEquals(3, replies("en").first!!.size)
    }

    @Test fun recommendRepliesKeepsAtMostThreeUsableOnes() {
        var content = ""
        // Port 0 lets the system pick a free port, which is read back below through
        // server.address.port.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // Every request gets a chat-completion shaped body whose message content is whatever
            // content holds at that moment, so each step can script the AI reply.
            createContext("/") { ex ->
                val body = JSONObject().put("choices", JSONArray().put(JSONObject().put("message", JSONObject().put("content", content))))
                    .toString().toByteArray()
                ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.use { it.write(body) }
            }
            start()
        }
        try {
            Store.saveSettings(Settings(oaKey = "k", oaBase = "http://127.0.0.1:${server.address.port}"))
            val item = { i: Int -> JSONObject().put("tone", "t$i").put("chinese", "中$i").put("reply", "r$i") }
            // Four replies come after leading prose. The array is still found in the text, and
            // only the first three replies are kept.
            content = "Sure: " + JSONArray((1..4).map(item)).toString()
            assertEquals(listOf("r1", "r2", "r3"), replies("en").first!!.map { it.reply })
            // The only reply has a blank chinese field, so it is not usable, and the call reports
            // an error instead of an empty list.
            content = JSONArray().put(JSONObject().put("tone", "t").put("chinese", " ").put("reply", "r")).toString()
            assertEquals(null to "AI 没有生成可用回复，请重试", replies("en"))
        } finally {
            // Stopped in finally, so a failed assertion does not leave the server running.
            server.stop(0)
        }
    }

    @Test fun dictLookupUsesItsSourcesInTurnAndCaches() {
        // "Apple," comes back with phonetic apple, so case and the trailing comma are dropped
        // before lookup. The cache check below relies on that.
        val apple = lookup("Apple,", "en")
        assertEquals(listOf("n. apple 的释义", "v. 与 apple 有关的动作"), apple.explains)
        assertEquals("apple", apple.phonetic)
        var cached: DictResult? = null
        Dict.lookup("apple", "en") { cached = it.getOrThrow() }
        assertEquals(apple, cached) // answered before lookup returns
        assertEquals(listOf("苹果 的释义"), lookup("苹果", "zh-CN").explains)
        // The answers carry the tags zh-CHS and en, so the language values auto and zh are turned
        // into other codes on the way.
        assertEquals("[zh-CHS] 12345", lookup("12345", "auto").simpleExplain)
        assertEquals("[en] 67890", lookup("67890", "zh").simpleExplain)
    }

    @Test fun remoteConfigRefusesAnEnvelopeItCannotVerify() {
        RemoteConfig.init(ctx)
        var changed: Boolean? = null
        RemoteConfig.refresh(ctx, force = true) { changed = it }
        awaitMain { changed != null }
        // A forced refresh whose envelope fails verification reports no change, keeps the fallback
        // and stores nothing under verified_payload.
        assertFalse(changed!!)
        assertEquals(RemoteConfig.fallback, RemoteConfig.current())
        assertTrue(ctx.getSharedPreferences("sellevia_remote_config", 0).getString("verified_payload", null) == null)
    }
}
