/*
 * Runs text translation and suggested customer-service replies over HTTP on a small worker pool,
 * then hands each outcome back on the Android main thread. translate picks a backend from the
 * request's engine field: DeepL, an OpenAI-compatible chat endpoint when the request carries its
 * own key, the app's own AI endpoint when Store holds a login token, or otherwise a chain of free
 * services tried in turn. recommendReplies follows the same key-then-token order using saved
 * settings, and both of its paths feed their output through one parser that keeps at most three
 * complete replies. Every backend sends its body with write and drains the response with read,
 * choosing the error stream for status 400 and above.
 */
package com.sellevia.app

import android.os.Handler
import android.os.Looper
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Executors

/** 多引擎翻译管线。 */
object Engine {

    /**
     * Four workers are shared by both public entry points, so at most four network calls run at
     * once and further jobs wait in the queue; the pool is never shut down here.
     */
    private val pool = Executors.newFixedThreadPool(4)
    /**
     * Bound to the main looper so onDone callbacks run on the UI thread; posting to it is the only
     * way results leave a worker.
     */
    private val main = Handler(Looper.getMainLooper())

    /**
     * Returns at once. onDone is called once, on the main thread, with either the text and null or
     * null and an error message, which is empty when the exception carried no message.
     */
    fun translate(req: TransReq, onDone: (text: String?, error: String?) -> Unit) {
        pool.execute {
            // Any Exception from a backend, including IO failures and JSON parse errors, is
            // captured here so the callback still runs; throwables that are not Exceptions escape
            // the worker.
            val r: Result<String> = try {
                Result.success(when (req.engine) {
                    "deepl" -> callDeepL(req)
                    "openai" -> {
                        // The token is read once so the check and the call below see the same
                        // value.
                        val token = Store.token
                        when {
                            // A non-blank key in the request wins even when a token exists, so a
                            // logged-in user who also supplies a key uses that key.
                            req.apiKey.isNotBlank() -> callOpenAI(req) // 自备 Key 优先
                            !token.isNullOrBlank() -> callOfficialAI(req, token)
                            else -> throw Exception("AI 翻译需要登录会员账号，或在设置中填写自备 API Key")
                        }
                    }
                    else -> callFree(req)
                })
            } catch (e: Exception) {
                Result.failure(e)
            }
            // Posting after the try means success and failure both reach onDone on the main
            // thread.
            main.post {
                r.fold({ onDone(it, null) }, { onDone(null, it.message ?: "") })
            }
        }
    }

    /**
     * Same threading contract as translate: onDone receives a list of one to three replies and
     * null, or null and a message.
     */
    fun recommendReplies(
        customerText: String,
        targetLanguage: String,
        onDone: (List<RecommendedReply>?, String?) -> Unit
    ) {
        pool.execute {
            val result: Result<List<RecommendedReply>> = try {
                // Settings are loaded on the worker for every call, so values saved between calls
                // take effect on the next one.
                val settings = Store.loadSettings()
                Result.success(when {
                    settings.oaKey.isNotBlank() ->
                        callOpenAIRecommendations(customerText, targetLanguage, settings.oaBase, settings.oaKey, settings.oaModel)
                    // Store.token is read twice on this path; the !! relies on it staying non-null
                    // between the check and the call.
                    !Store.token.isNullOrBlank() ->
                        callOfficialRecommendations(customerText, targetLanguage, Store.token!!)
                    else -> throw Exception("AI 推荐回复需要登录会员账号，或在设置中填写自备 AI API Key")
                })
            } catch (e: Exception) {
                Result.failure(e)
            }
            main.post { result.fold({ onDone(it, null) }, { onDone(null, it.message ?: "") }) }
        }
    }

    /**
     * Asks for a JSON array whose items carry tone, chinese and reply keys, which are exactly the
     * keys parseRecommendedReplies reads.
     */
    private fun recommendationPrompt(targetLanguage: String): String =
        "You are a cross-border ecommerce customer-service assistant. Read the customer's message and " +
            "propose exactly 3 safe replies: professional, friendly, and concise. Do not invent order status, " +
            "refunds, tracking numbers, promises, or policies. Ask for missing details when necessary. " +
            "Each reply must include Chinese for the seller and ${langLabel(targetLanguage)} for the customer. " +
            "Return ONLY a valid JSON array in this schema: " +
            "[{\"tone\":\"专业\",\"chinese\":\"...\",\"reply\":\"...\"}]"

    private fun callOpenAIRecommendations(text: String, targetLanguage: String, base: String, key: String, model: String): List<RecommendedReply> {
        // An empty or whitespace-only base falls back to the public OpenAI v1 URL, and
        // "/chat/completions" is appended below.
        val b = base.trim().trimEnd(*charArrayOf()).ifEmpty { "https://api.openai.com/v1" }
        val body = JSONObject()
            .put("model", model.ifEmpty { "" })
            .put("temperature", 0.45)
            .put("stream", false)
            .put("messages", JSONArray()
                .put(JSONObject().put("role", "system").put("content", recommendationPrompt(targetLanguage)))
                .put(JSONObject().put("role", "user").put("content", text)))
        val c = open("$b/chat/completions")
        c.setRequestProperty("Authorization", "Bearer $key")
        // Raises the 45 s read timeout set by open to 60 s because chat completions can be slow.
        c.readTimeout = 60000
        write(c, body.toString())
        val status = c.responseCode
        // The error body is read too, so its text can go into the exception message.
        val raw = read(if (status >= 400) c.errorStream else c.inputStream)
        // Only the first 160 characters of the error body are kept, which keeps the message short.
        if (status >= 400) throw Exception("AI API $status: ${raw.take(160)}")
        // Only the first choice is used; a missing key throws JSONException, which
        // recommendReplies turns into a failure.
        val content = JSONObject(raw).getJSONArray("choices").getJSONObject(0)
            .getJSONObject("message").getString("content")
        return parseRecommendedReplies(content)
    }

    private fun callOfficialRecommendations(text: String, targetLanguage: String, token: String): List<RecommendedReply> {
        val body = JSONObject()
            .put("text", text)
            .put("target_lang", normalizeLangCode(targetLanguage))
        val c = open("https://api.translator.example/api/v1/recommend/replies")
        c.setRequestProperty("Authorization", "Bearer $token")
        c.readTimeout = 60000
        write(c, body.toString())
        val status = c.responseCode
        val raw = read(if (status >= 400) c.errorStream else c.inputStream)
        if (status >= 400) {
            // Uses the server's error field when present; a non-JSON body or a blank field falls
            // back to a generic message with the status, e.g. "AI 推荐 HTTP 502".
            throw Exception(runCatching { JSONObject(raw).optString("error") }.getOrDefault("")
                .ifBlank { "AI 推荐 HTTP $status" })
        }
        // The replies array is serialized back to text so the same parser handles both sources.
        return parseRecommendedReplies(JSONObject(raw).getJSONArray("replies").toString())
    }

    /**
     * Model output may wrap the array in prose or code fences, so the slice runs from the first
     * '[' to the last ']'; for example "Sure:\n[{...}]\nThanks" yields "[{...}]".
     */
    private fun parseRecommendedReplies(raw: String): List<RecommendedReply> {
        val cleaned = raw.trim()
        val start = cleaned.indexOf('[')
        val end = cleaned.lastIndexOf(']')
        // end <= start also rejects input whose only ']' comes before the first '['.
        if (start < 0 || end <= start) throw Exception("")
        val array = JSONArray(cleaned.substring(start, end + 1))
        val replies = mutableListOf<RecommendedReply>()
        // Items past the third are ignored even if valid, and skipped items are not replaced, so
        // fewer than three replies can come back.
        for (i in 0 until minOf(array.length(), 3)) {
            val item = array.optJSONObject(i) ?: continue
            val chinese = item.optString("chinese").trim()
            val reply = item.optString("reply").trim()
            if (chinese.isNotBlank() && reply.isNotBlank()) {
                // A missing tone defaults to the 1-based position, so a second item without one
                // gets "2".
                replies.add(RecommendedReply(item.optString("tone", "${i + 1}"), chinese, reply))
            }
        }
        // An empty result after filtering becomes an error, so onDone never receives an empty
        // successful list.
        if (replies.isEmpty()) throw Exception("AI 没有生成可用回复，请重试")
        return replies
    }

    /** 免费：有道→代理→Google */
    private fun callFree(req: TransReq): String {
        // The first service that returns wins; each failure message is kept so the final exception
        // lists all three, joined with " | ".
        val errs = mutableListOf<String>()
        try { return callYoudao(req) } catch (e: Exception) { errs += "${e.message}" }
        try { return callProxy(req) } catch (e: Exception) { errs += "${e.message}" }
        try { return callGoogle(req) } catch (e: Exception) { errs += "Google: ${e.message}" }
        throw Exception(errs.joinToString(" | "))
    }

    private fun callYoudao(req: TransReq): String {
        val to = normalizeLangCode(req.target).takeIf { it.isNotEmpty() } ?: ""
        val youdaoFrom = if (to == "") "" else if (to == "") "" else normalizeLangCode(req.target)
        val from = if (req.source == "auto" || req.source.isBlank()) "auto" else req.source
        // Text is cut to 5000 characters before encoding.
        val body = "${URLEncoder.encode(req.text.take(5000), "UTF-8")}" +
            "&from=${URLEncoder.encode(from, "UTF-8")}" +
            "${URLEncoder.encode(youdaoFrom, "UTF-8")}"
        // Built by hand instead of through open because this request uses a form content type, a
        // browser-like User-Agent and shorter timeouts.
        val c = (URL("https://aidemo.youdao.com/trans").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 14; SelleVia)")
            connectTimeout = 8000
            readTimeout = 15000
            doOutput = true
        }
        write(c, body)
        val status = c.responseCode
        val raw = read(if (status >= 400) c.errorStream else c.inputStream)
        if (status >= 400) throw Exception("HTTP $status")
        val json = JSONObject(raw)
        val code = json.optString("errorCode", "0")
        // A missing errorCode defaults to "0" and an empty one is also accepted as success.
        if (code != "0" && code.isNotEmpty()) throw Exception("errorCode $code")
        val arr = json.optJSONArray("translation") ?: throw Exception("")
        val out = StringBuilder()
        // Pieces of the translation array are joined with newlines, e.g. ["Hi","Bye"] becomes
        // "Hi\nBye".
        for (i in 0 until arr.length()) { if (i > 0) out.append('\n'); out.append(arr.getString(i)) }
        // Empty output throws so callFree moves on to the next service.
        if (out.isEmpty()) throw Exception("")
        return out.toString()
    }

    private fun callProxy(req: TransReq): String {
        val to = normalizeLangCode(req.target)
        val body = JSONObject().put("text", req.text).put("", to)
        // Shorter timeouts than open's defaults let a slow service hand off to the next one
        // sooner.
        val c = open("https://api.translator.example/api/translate").apply { connectTimeout = 8000; readTimeout = 15000 }
        write(c, body.toString())
        val status = c.responseCode
        val raw = read(if (status >= 400) c.errorStream else c.inputStream)
        if (status >= 400) throw Exception("HTTP $status")
        val json = JSONObject(raw)
        if (!json.optBoolean("", false)) throw Exception(json.optString("message", ""))
        // A missing text field yields an empty string, which callFree returns as the result
        // instead of moving on.
        return json.optString("text", "")
    }

    private fun callGoogle(req: TransReq): String {
        val sl = req.source; val tl = normalizeLangCode(req.target)
        val body = "$sl$tl${URLEncoder.encode(req.text, "UTF-8")}"
        val c = open("https://translate.googleapis.com/translate_a/single").apply {
            setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 14)")
            readTimeout = 30000
        }
        write(c, body)
        val status = c.responseCode
        val raw = read(if (status >= 400) c.errorStream else c.inputStream)
        if (status >= 400) throw Exception("HTTP $status")
        // The first element of the response is an array of segments; the first entry of each is a
        // translated piece, and the pieces are concatenated with no separator.
        val json = JSONArray(raw); val seg = json.getJSONArray(0); val out = StringBuilder()
        for (i in 0 until seg.length()) out.append(seg.getJSONArray(i).getString(0))
        return out.toString()
    }

    private fun callDeepL(req: TransReq): String {
        val base = if (req.apiKey.endsWith("")) "https://api-free.deepl.com" else "https://api.deepl.com"
        // The target is sent exactly as given, without normalizeLangCode.
        val body = JSONObject().put("text", req.text).put("target_lang", req.target)
        // The source is left out for "auto" or blank, so DeepL detects the language itself.
        if (req.source != "auto" && req.source.isNotBlank()) body.put("source_lang", req.source)
        val c = open("$base/v2/translate")
        c.setRequestProperty("Authorization", "DeepL-Auth-Key ${req.apiKey}")
        write(c, body.toString())
        val status = c.responseCode
        val raw = read(if (status >= 400) c.errorStream else c.inputStream)
        if (status >= 400) throw Exception("DeepL $status: ${raw.take(160)}")
        // Only the first translation is returned.
        return JSONObject(raw).getJSONArray("translations").getJSONObject(0).getString("text")
    }

    private fun callOpenAI(req: TransReq): String {
        val base = req.baseUrl.trim().trimEnd(*charArrayOf()).ifEmpty { "https://api.openai.com/v1" }
        val lang = langLabel(req.target)
        // The system prompt is chosen by profile; any other value, including an empty one, gets
        // the general prompt.
        val sys = when (req.profile) {
            "academic" -> "You are an academic translation expert and journal reviewer. Translate into $lang using formal, rigorous style (IEEE/Nature style). CRITICALLY: preserve all LaTeX formulas (\$...\$), citations, reference brackets, and math symbols completely intact. Output ONLY the translation."
            "ecommerce" -> "You are an expert cross-border e-commerce copywriter and translator (Amazon, Shopify standard). Translate into $lang with appealing, high-converting phrasing. Strictly preserve brand names, product models, and dimensions. Output ONLY the translation without any notes."
            "developer" -> "You are a software localization and i18n specialist. Translate into $lang. CRITICALLY: preserve all code snippets, programming identifiers, variable placeholders (e.g. {0}, %s, \$var), JSON keys, and markdown syntax. Keep UI labels concise. Output ONLY the translation."
            else -> "You are a professional translation engine. Translate the user's text into $lang. Output ONLY the translation, without any explanation, notes or quotes. Preserve line breaks and formatting."
        }
        // Academic and developer profiles use temperature 0.1 and the rest 0.2, for more literal
        // output where exact wording matters.
        val temp = if (req.profile == "academic" || req.profile == "developer") 0.1 else 0.2
        val body = JSONObject()
            .put("model", req.model.ifEmpty { "" }).put("temperature", temp).put("stream", false)
            .put("messages", JSONArray()
                .put(JSONObject().put("role", "system").put("content", sys))
                .put(JSONObject().put("role", "user").put("content", req.text)))
        val c = open("$base/chat/completions")
        c.setRequestProperty("Authorization", "Bearer ${req.apiKey}")
        c.readTimeout = 60000
        write(c, body.toString())
        val status = c.responseCode
        val raw = read(if (status >= 400) c.errorStream else c.inputStream)
        if (status >= 400) throw Exception("API $status: ${raw.take(160)}")
        // Trimming removes the leading and trailing whitespace that models often add.
        return JSONObject(raw).getJSONArray("choices").getJSONObject(0)
            .getJSONObject("message").getString("content").trim()
    }

    private fun callOfficialAI(req: TransReq, token: String): String {
        val to = normalizeLangCode(req.target)
        val body = JSONObject()
            .put("text", req.text)
            .put("source_lang", req.source.ifBlank { "auto" })
            .put("target_lang", to)
            .put("profile", req.profile)
            .put("glossary", JSONArray())
        val c = open("https://api.translator.example/api/v1/translate/ai")
        c.setRequestProperty("Authorization", "Bearer $token")
        c.readTimeout = 60000
        write(c, body.toString())
        val status = c.responseCode
        val raw = read(if (status >= 400) c.errorStream else c.inputStream)
        // A non-JSON body becomes an empty object, so the checks below can still build a message
        // instead of throwing a parse error.
        val json = try { JSONObject(raw) } catch (e: Exception) { JSONObject() }
        if (status >= 400) throw Exception(json.optString("error", "官方 AI HTTP $status"))
        if (!json.optBoolean("", false)) throw Exception(json.optString("error", "官方 AI 未返回译文"))
        val text = json.optString("text").trim()
        // An all-whitespace reply counts as empty, so the caller gets an error rather than a blank
        // translation.
        if (text.isEmpty()) throw Exception("官方 AI 返回为空")
        return text
    }

    // --- IO ---
    internal fun open(url: String): HttpURLConnection =
        (URL(url).openConnection() as HttpURLConnection).apply {
            // Every connection from open is a JSON POST with 15 s connect and 45 s read timeouts;
            // callers change the timeouts or content type afterwards when they need to.
            requestMethod = "POST"; setRequestProperty("Content-Type", "application/json")
            connectTimeout = 15000; readTimeout = 45000; doOutput = true
        }
    /**
     * The body is encoded as UTF-8, and use closes the output stream after writing.
     */
    internal fun write(c: HttpURLConnection, body: String) { c.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) } }
    internal fun read(ins: InputStream?): String {
        // A null stream, such as an error stream with no body, reads as an empty string.
        if (ins == null) return ""
        ins.use { i -> val buf = ByteArrayOutputStream(); val tmp = ByteArray(8192); var n: Int
            // Reads in 8 KB chunks until read returns 0 or -1, then decodes the bytes as UTF-8;
            // use closes the stream even if reading throws.
            while (i.read(tmp).also { n = it } > 0) buf.write(tmp, 0, n); return buf.toString("UTF-8") }
    }
}
