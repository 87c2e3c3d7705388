package com.sellevia.app

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors
import org.json.JSONObject

/** The account service: login and the encrypted wordbook, JSON over HTTPS. */
object Cloud {
    private const val BASE = "https://api.translator.example/api/v1"
    private val pool = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())

    /** Answers the session: token, name, email and encKey. */
    fun login(email: String, password: String, onDone: (Result<JSONObject>) -> Unit) =
        call("/auth/login", JSONObject().put("email", email).put("password", password), null, onDone)

    /** Answers the stored blob, or null when nothing was pushed yet. */
    fun pull(token: String, onDone: (Result<String?>) -> Unit) =
        call("/sync/pull", JSONObject(), token) { r -> onDone(r.map { o -> if (o.isNull("data")) null else o.getString("data") }) }

    fun push(token: String, blob: String, onDone: (Result<JSONObject>) -> Unit) =
        call("/sync/push", JSONObject().put("blob", blob), token, onDone)

    private fun call(path: String, body: JSONObject, token: String?, onDone: (Result<JSONObject>) -> Unit) {
        pool.execute {
            val r = try {
                val c = Engine.open(BASE + path)
                if (token != null) c.setRequestProperty("Authorization", "Bearer $token")
                Engine.write(c, body.toString())
                val status = c.responseCode
                val raw = Engine.read(if (status >= 400) c.errorStream else c.inputStream)
                val json = try { JSONObject(raw) } catch (e: Exception) { JSONObject() }
                if (status >= 400) throw Exception(json.optString("error").ifBlank { "HTTP $status" })
                Result.success(json)
            } catch (e: Exception) {
                Result.failure(e)
            }
            main.post { onDone(r) }
        }
    }
}
