/*
 * Looks up a word's phonetics and explanations over HTTP off the main thread. `lookup` cleans the
 * query and checks an in-memory LRU cache keyed by the lowercased query plus language. On a miss
 * it runs `fetchDict` on a small thread pool, then posts the outcome to the main looper, where
 * successes are cached and the callback runs. `fetchDict` fills one set of accumulators across
 * three successive network stages, and `readStream` decodes each response body.
 */
package com.sellevia.app

import android.os.Handler
import android.os.Looper
import android.util.LruCache
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.Executors
import org.json.JSONObject

object Dict {
    /**
     * At most three lookups hit the network at once; further tasks wait in the pool's queue.
     */
    private val pool = Executors.newFixedThreadPool(3)
    /**
     * Posting through this main-looper handler keeps every cache write and every asynchronous
     * callback on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())

    /**
     * The default size counts entries, so up to 120 results are kept before the least recently
     * used is evicted.
     */
    private val cache = LruCache<String, DictResult>(120)

    /**
     * The callback runs synchronously on the caller's thread for an empty query or a cache hit,
     * and later on the main thread otherwise.
     */
    fun lookup(word: String, lang: String = "auto", onResult: (Result<DictResult>) -> Unit) {
        // Strip surrounding whitespace, control characters and ASCII/CJK punctuation
        val q = word.trim().trim { it <= ' ' || it in ".,?!;:，。？！；：“”‘’\"'()[]{}" }
        // An empty query fails immediately without touching the network or the cache.
        if (q.isEmpty()) { onResult(Result.failure(Exception("查询单词为空"))); return }
        // Example: "  Hello! " trims to "Hello", giving the key "hello_auto", while `fetchDict`
        // still receives "Hello" with its case intact.
        val key = q.lowercase(Locale.ROOT) + "_" + lang
        cache.get(key)?.let { onResult(Result.success(it)); return }
        pool.execute {
            // `fetchDict` only throws once every stage has thrown, so a failure here usually
            // carries all three stage messages.
            val out = try { Result.success(fetchDict(q, lang)) } catch (e: Exception) { Result.failure<DictResult>(e) }
            main.post {
                // Only successes are cached. That includes the placeholder-only result of sources
                // that answered, so it stays cached until evicted.
                out.onSuccess { cache.put(key, it) }
                onResult(out)
            }
        }
    }

    /**
     * Tries three sources in order, each only if the earlier ones gave no explanations. Each stage
     * records its own exception so the next one still runs; when all three fail, so does the
     * lookup. Worst case is three requests, each with a 6 s connect and 8 s read timeout.
     */
    private fun fetchDict(word: String, lang: String): DictResult {
        // These accumulators are shared by all three stages; later stages read `explains` to
        // decide whether to run.
        var phonetic: String? = null; var uk: String? = null; var us: String? = null
        val explains = mutableListOf<String>(); var simple: String? = null; var langDetected: String? = null
        // Holds one message per stage that threw; a non-200 response adds nothing here.
        val errs = mutableListOf<String>()

        try {
            val url = URL("https://dict.youdao.com/jsonapi?q=${URLEncoder.encode(word, "UTF-8")}&doctype=json")
            val conn = (url.openConnection() as HttpURLConnection).apply {
                connectTimeout = 6000; readTimeout = 8000
                setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 14; SelleVia)")
            }
            // Any other status skips parsing silently, so that stage counts as neither a success
            // nor an error.
            if (conn.responseCode == 200) {
                val root = JSONObject(readStream(conn.inputStream))
                // Empty phonetic strings become null, so absent fields are not reported as blank
                // phonetics.
                root.optJSONObject("simple")?.optJSONArray("word")?.takeIf { it.length() > 0 }?.getJSONObject(0)?.let { w ->
                    us = w.optString("usphone").takeIf { it.isNotEmpty() }
                    uk = w.optString("ukphone").takeIf { it.isNotEmpty() }
                    // Prefers the US phonetic, then the UK one, then the generic phone field.
                    phonetic = us ?: uk ?: w.optString("phone").takeIf { it.isNotEmpty() }
                }
                root.optJSONObject("ec")?.let { ec ->
                    ec.optJSONArray("word")?.let { wArr ->
                        if (wArr.length() > 0) {
                            val wObj = wArr.getJSONObject(0)
                            val trs = wObj.optJSONArray("trs")
                            // Only the first `tr` object of each `trs` entry is read, and every
                            // non-blank, unseen string in its `l.i` array is added in order.
                            if (trs != null) for (i in 0 until trs.length()) {
                                val trArr = trs.getJSONObject(i).optJSONArray("tr")
                                if (trArr != null && trArr.length() > 0) {
                                    val tObj = trArr.getJSONObject(0)
                                    val l = tObj.optJSONObject("l")
                                    l?.optJSONArray("i")?.let { ia ->
                                        for (j in 0 until ia.length()) {
                                            val s = ia.optString(j)
                                            if (s.isNotBlank() && !explains.contains(s)) explains.add(s)
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // The `ce` section is read only when `ec` produced nothing, and each `trs` entry
                // adds at most one `#tran` string.
                if (explains.isEmpty()) root.optJSONObject("ce")?.let { ce ->
                    val ceWord = ce.optJSONArray("word")
                    ceWord?.let { wa -> if (wa.length() > 0) {
                        val wo = wa.getJSONObject(0)
                        val trs = wo.optJSONArray("trs")
                        trs?.let { ta -> for (i in 0 until ta.length()) {
                            val trArr = ta.getJSONObject(i).optJSONArray("tr")
                            val tObj = trArr?.takeIf { it.length() > 0 }?.getJSONObject(0)
                            val tl = tObj?.optJSONObject("l")
                            val tran = tl?.optString("#tran")?.takeIf { it.isNotBlank() }
                            tran?.let { if (!explains.contains(it)) explains.add(it) }
                        }}
                    }}
                }
                // When `meta` exists, its `guessLanguage` value becomes the result's `language` in
                // place of the `lang` argument.
                root.optJSONObject("meta")?.let { langDetected = it.optString("guessLanguage") }
            }
        } catch (e: Exception) { errs += "${e.message}" }

        // Fallback: suggestion endpoint
        if (explains.isEmpty()) {
            try {
                val url = URL("https://dict.youdao.com/suggest?q=${URLEncoder.encode(word, "UTF-8")}&num=3&doctype=json")
                val conn = (url.openConnection() as HttpURLConnection).apply {
                    connectTimeout = 6000; readTimeout = 8000
                    setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 14; SelleVia)")
                }
                if (conn.responseCode == 200) {
                    val root = JSONObject(readStream(conn.inputStream))
                    root.optJSONObject("data")?.optJSONArray("entries")?.let { entries ->
                        if (entries.length() > 0) {
                            // Each entry contributes its `explain` string, skipping blanks and
                            // duplicates.
                            for (i in 0 until entries.length()) {
                                val e = entries.getJSONObject(i).optString("explain")
                                if (e.isNotBlank() && !explains.contains(e)) explains.add(e)
                            }
                            // Only this stage sets `simple`; otherwise it falls back to the first
                            // explanation when the result is built.
                            simple = explains.firstOrNull()
                        }
                    }
                }
            } catch (e: Exception) { errs += "${e.message}" }
        }

        // Last resort: machine translation into the opposite language
        if (explains.isEmpty()) {
            try {
                val norm = normalizeLangCode(lang)
                // A normalized code starting with "zh" translates into English; any other code
                // translates into simplified Chinese.
                val targetLang = if (norm.startsWith("zh")) "en" else "zh-CHS"
                val body = "q=${URLEncoder.encode(word, "UTF-8")}&from=auto&to=$targetLang"
                val conn = (URL("https://aidemo.youdao.com/trans").openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                    setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 14; SelleVia)")
                    connectTimeout = 6000; readTimeout = 8000; doOutput = true
                }
                // The body must be written before `responseCode` is read, because that read sends
                // the request.
                conn.outputStream.use { it.write(body.toByteArray()) }
                if (conn.responseCode == 200) {
                    val root = JSONObject(readStream(conn.inputStream))
                    root.optJSONArray("translation")?.let { tr ->
                        for (i in 0 until tr.length()) { val t = tr.getString(i); if (t.isNotBlank()) explains.add(t) }
                    }
                }
            } catch (e: Exception) { errs += "${e.message}" }
        }

        // Example: stage one returns 404 and the other two throw, so `errs` has size 2 and the
        // placeholder is returned instead of an exception.
        if (explains.isEmpty() && errs.size == 3) throw Exception(errs.joinToString(" | "))
        // The placeholder keeps `explains` non-empty, and `lookup` caches this result like any
        // other success.
        if (explains.isEmpty()) explains.add("暂无详细释义")

        return DictResult(
            query = word,
            phonetic = phonetic,
            ukPhone = uk,
            usPhone = us,
            explains = explains,
            simpleExplain = simple ?: explains.firstOrNull(),
            language = langDetected ?: lang
        )
    }

    /**
     * Reads line by line and appends '\n' after each line, so CRLF endings become LF and non-empty
     * output ends with a newline.
     */
    private fun readStream(stream: InputStream): String =
        BufferedReader(InputStreamReader(stream, "UTF-8")).use { r ->
            val sb = StringBuilder(); var line: String? = r.readLine()
            while (line != null) { sb.append(line).append('\n'); line = r.readLine() }
            sb.toString()
        }
}
