/*
 * Holds the overlay's configuration, starting from a built-in default and later replaced by a
 * signed payload downloaded from a server. init reads the app version and restores the last stored
 * payload. If that fails it tries the previous payload, then the default; current returns whatever
 * is active. refresh runs at most once per TTL unless forced, fetches on a background thread,
 * checks an RSA signature over the payload bytes, then parses and stores it and reports on the
 * main thread whether the text changed. The config and version fields are volatile because the
 * worker thread writes them while callers read them.
 */
package com.sellevia.app

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Base64
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.UUID
import java.util.concurrent.Executors
import org.json.JSONObject

object RemoteConfig {
    /**
     * Base64 of an X.509-encoded RSA public key, rebuilt by verify on every call.
     */
    private const val PUBLIC_KEY_BASE64 = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAwLzCRwDAEmIp+pdkr96yxRKdZwERzWLsiQYou66rvXCQRiH3O8kREf5A7F28BwTEbnqHTTaUI25KCPVWwTuJbA2Sv/rocTBvXh7GuLpxcbCfoRl2u8Ap5gOHnKvYYnxVFao4AXQPYB7Rb2+ZXraBbgyA99Xq4lalYOvIQMOBUXDM6tx+1Xby2Rxa3rOxmxVCwHvI3hpr5dPiJdeJvaQoZVfKpzKkpsIeqkHLuse19bKr+/YaiQ0arttK120Wx4acXluUFl6AxhS1c+Ujfq1ZjEOyH/1hCd9983XGWBRBnVPI3HHayl65Ggiidgs3PiXzn6XweBhWcwRu+IrmV/NfJQIDAQAB"
    private const val PREFS = "sellevia_remote_config"
    private const val PAYLOAD = "verified_payload"
    private const val PREVIOUS_PAYLOAD = "previous_payload"
    private const val ETAG = "etag"
    private const val LAST_FETCH = "last_fetch"
    private const val INSTALL_ID = "install_id"
    private const val SCHEMA_VERSION = 1
    /**
     * Six hours in seconds, used by the default config and whenever a payload omits
     * cacheTtlSeconds.
     */
    private const val DEFAULT_TTL_SECONDS = 21600

    /**
     * Has configVersion 0, so any parsed payload, whose version is at least 1, ranks above it;
     * parsePayload also takes header and template defaults from here.
     */
    val fallback = OverlayRemoteConfig(
        configVersion = 0,
        cacheTtlSeconds = DEFAULT_TTL_SECONDS,
        title = "SelleVia 随身翻译",
        subtitle = "场景和话术可在线更新，断网也能继续使用",
        accentColor = "#5B3DF5",
        modes = listOf(
            OverlayModeConfig("normal", "普通翻译", "译", "快速翻译并复制结果", "自动识别原文语言"),
            OverlayModeConfig("ecommerce", "电商快回", "商", "理解客户消息，快速生成得体回复", "AI 不会自动发送，采用前请确认"),
            OverlayModeConfig("study", "学习词典", "学", "查词、音标、释义与朗读", "也可以对整句进行翻译")
        ),
        features = OverlayFeatures(),
        ecommerceTemplates = listOf(
            "请提供您的订单号，我们马上为您核实。",
            "我们正在为您核实，请稍候。",
            "很抱歉给您带来不便，我们会尽快处理。",
            "您的订单已经发出，请耐心等待物流更新。",
            "感谢您的理解与支持。"
        )
    )

    @Volatile private var active = fallback
    @Volatile private var appVersionCode = 16
    @Volatile private var appVersionName = "3.0"
    /**
     * A single thread runs refresh tasks one after another, so two refreshes never write the
     * preferences at the same time.
     */
    private val pool = Executors.newSingleThreadExecutor()

    fun init(context: Context) {
        try {
            val info = context.packageManager.getPackageInfo(context.packageName, 0)
            appVersionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // On API 28 and later the long version code is narrowed to Int.
                info.longVersionCode.toInt()
            } else {
                @Suppress("DEPRECATION")
                info.versionCode
            }
            appVersionName = info.versionName ?: "3.0"
        } catch (e: Throwable) {}
        // The version fields are set before this parse because parsePayload rejects payloads whose
        // minAppVersionCode exceeds appVersionCode.
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A stored payload that no longer parses, for example after an app downgrade, falls
        // through to the previous payload, then to fallback.
        active = parsePayload(prefs.getString(PAYLOAD, null))
            ?: parsePayload(prefs.getString(PREVIOUS_PAYLOAD, null))
            ?: fallback
    }

    fun current(): OverlayRemoteConfig = active

    fun refresh(context: Context, force: Boolean = false, onChanged: (Boolean) -> Unit = {}) {
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Clamped to 300..86400 seconds and turned into milliseconds; the default 21600 gives
        // 21,600,000 ms.
        val ttl = active.cacheTtlSeconds.coerceIn(300, 86400) * 1000L
        // LAST_FETCH defaults to 0, so the first call always fetches; this early exit calls
        // onChanged synchronously on the caller's thread.
        if (!force && System.currentTimeMillis() - prefs.getLong(LAST_FETCH, 0L) < ttl) {
            onChanged(false)
            return
        }
        pool.execute {
            var changed = false
            try {
                // Generated once and persisted, so later requests reuse the same id.
                val installId = prefs.getString(INSTALL_ID, null) ?: UUID.randomUUID().toString().also {
                    prefs.edit().putString(INSTALL_ID, it).apply()
                }
                val encodedId = URLEncoder.encode(installId, "UTF-8")
                val connection = (URL("https://api.config-host.example/api/v1/public/mobile/config?install_id=$encodedId&app_version=$appVersionCode").openConnection() as HttpURLConnection).apply {
                    requestMethod = "GET"
                    connectTimeout = 8000
                    readTimeout = 12000
                    // Conditional GET, so the server can answer 304 when the stored ETag still
                    // matches.
                    prefs.getString(ETAG, null)?.let { setRequestProperty("If-None-Match", it) }
                    setRequestProperty("Accept", "application/json")
                    setRequestProperty("User-Agent", "SelleVia-Android/$appVersionName")
                }
                val code = connection.responseCode
                // A 304 only restarts the TTL window; the active config stays and changed remains
                // false.
                if (code == 304) {
                    prefs.edit().putLong(LAST_FETCH, System.currentTimeMillis()).apply()
                    connection.disconnect()
                } else {
                    // Error bodies are read from errorStream before the exception is thrown.
                    val raw = Engine.read(if (code >= 400) connection.errorStream else connection.inputStream)
                    if (code >= 400) throw IllegalStateException("HTTP $code")
                    val envelope = JSONObject(raw)
                    // The envelope must name the expected algorithm and key id before anything is
                    // decoded.
                    if (envelope.optString("algorithm") != "SHA256withRSA" || envelope.optString("keyId") != "sellevia-mobile-config-2026-01") throw SecurityException("未知配置签名")
                    val payload = Base64.decode(envelope.getString("payload"), Base64.DEFAULT)
                    val signature = Base64.decode(envelope.getString("signature"), Base64.DEFAULT)
                    // Verification covers the raw decoded bytes, before they are turned into text
                    // or parsed.
                    if (!verify(payload, signature)) throw SecurityException("配置验签失败")
                    val payloadText = String(payload, Charsets.UTF_8)
                    // A correctly signed payload that parsePayload rejects (schema,
                    // minAppVersionCode, no usable modes) stores nothing.
                    val parsed = parsePayload(payloadText) ?: throw IllegalArgumentException("配置不兼容")
                    val previous = prefs.getString(PAYLOAD, null)
                    // Refuse to roll back to an older config version once one has been stored
                    if (previous != null && parsed.configVersion < active.configVersion) throw SecurityException("拒绝旧版本配置")
                    // The old text moves to PREVIOUS_PAYLOAD so init can fall back to it; a
                    // missing ETag header stores null, which removes the key.
                    prefs.edit()
                        .putString(PREVIOUS_PAYLOAD, previous)
                        .putString(PAYLOAD, payloadText)
                        .putString(ETAG, connection.getHeaderField("ETag"))
                        .putLong(LAST_FETCH, System.currentTimeMillis())
                        .apply()
                    // Compares raw text, so an identical payload sent again reports false.
                    changed = payloadText != previous
                    active = parsed
                    connection.disconnect()
                }
            } catch (e: Throwable) {
            }
            // Posted even after a failure, so the callback always arrives on the main thread, with
            // false when the failure came before changed was set.
            Handler(Looper.getMainLooper()).post { onChanged(changed) }
        }
    }

    /**
     * Returns false on a signature mismatch; a malformed key or signature throws instead, and
     * refresh's catch absorbs that.
     */
    private fun verify(payload: ByteArray, signature: ByteArray): Boolean {
        val keyBytes = Base64.decode(PUBLIC_KEY_BASE64, Base64.DEFAULT)
        val key: PublicKey = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(keyBytes))
        return Signature.getInstance("SHA256withRSA").run {
            initVerify(key)
            update(payload)
            verify(signature)
        }
    }

    private fun parsePayload(raw: String?): OverlayRemoteConfig? {
        return try {
            if (raw.isNullOrBlank()) return null
            val json = JSONObject(raw)
            // optInt gives 0 for a missing field, so a payload without schemaVersion is rejected.
            if (json.optInt("schemaVersion") != SCHEMA_VERSION) return null
            if (json.optInt("minAppVersionCode", 1) > appVersionCode) return null
            val header = json.optJSONObject("header") ?: JSONObject()
            val modesJson = json.getJSONArray("modes")
            val validIds = setOf("normal", "ecommerce", "study")
            val parsedModes = ArrayList<OverlayModeConfig>()
            // Only the first three entries are checked, so bad or duplicate ones shrink the list
            // rather than letting later entries in; [normal, normal, study, ecommerce] yields
            // normal and study.
            for (i in 0 until minOf(modesJson.length(), 3)) {
                val item = modesJson.optJSONObject(i) ?: continue
                val id = item.optString("id")
                if (id !in validIds || parsedModes.any { it.id == id }) continue
                parsedModes.add(
                    OverlayModeConfig(
                        id = id,
                        label = item.optString("label").take(16),
                        icon = item.optString("icon").take(2),
                        title = item.optString("title").take(60),
                        subtitle = item.optString("subtitle").take(100)
                    )
                )
            }
            // A config must keep at least one mode.
            if (parsedModes.isEmpty()) return null
            val featuresJson = json.optJSONObject("features") ?: JSONObject()
            val templates = json.optJSONArray("ecommerceTemplates")
            val parsedTemplates = ArrayList<String>()
            // Takes up to 30 entries, trimmed, cut to 240 characters, with blanks dropped; an
            // empty result falls back to the default templates.
            if (templates != null) for (i in 0 until minOf(templates.length(), 30)) templates.optString(i).trim().take(240).takeIf { it.isNotEmpty() }?.let { parsedTemplates.add(it) }
            OverlayRemoteConfig(
                configVersion = json.optInt("configVersion", 1).coerceAtLeast(1),
                cacheTtlSeconds = json.optInt("cacheTtlSeconds", DEFAULT_TTL_SECONDS).coerceIn(300, 86400),
                title = header.optString("title", fallback.title).take(40),
                subtitle = header.optString("subtitle", fallback.subtitle).take(100),
                accentColor = header.optString("accent", fallback.accentColor).let { if (it.matches(Regex("#[0-9A-Fa-f]{6}"))) it else fallback.accentColor },
                modes = parsedModes,
                features = OverlayFeatures(
                    aiReplies = featuresJson.optBoolean("aiReplies", true),
                    dictionary = featuresJson.optBoolean("dictionary", true),
                    tts = featuresJson.optBoolean("tts", true),
                    sentenceTranslation = featuresJson.optBoolean("sentenceTranslation", true)
                ),
                ecommerceTemplates = parsedTemplates.ifEmpty { fallback.ecommerceTemplates }
            )
        } catch (e: Throwable) {
            // Malformed JSON or a missing required array such as modes yields null, the same as an
            // explicit rejection.
            null
        }
    }
}
