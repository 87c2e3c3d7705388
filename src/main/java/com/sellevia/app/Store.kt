/*
 * Keeps app state in one private SharedPreferences file: settings and history as JSON strings, and
 * session and overlay values under their own keys. init must run before any other member, because
 * prefs is lateinit and every read and write goes through it. History changes rewrite the whole
 * list: toggleFav and deleteHistory load it, change the entries whose time matches, save it and
 * return the new list. Writes use apply, so they are queued rather than committed before the call
 * returns.
 */
package com.sellevia.app

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

// Local persistence: settings + history + account session, all in SharedPreferences (JSON blobs).
object Store {
    private lateinit var prefs: SharedPreferences
    fun init(ctx: Context) { prefs = ctx.getSharedPreferences("sellevia", Context.MODE_PRIVATE) }

    /**
     * Missing or malformed JSON falls back to a default Settings() instead of throwing.
     */
    fun loadSettings(): Settings =
        try { Settings.fromJson(JSONObject(prefs.getString("settings", "{}") ?: "{}")) } catch (_: Exception) { Settings() }
    fun saveSettings(s: Settings) { prefs.edit().putString("settings", s.toJson().toString()).apply() }

    /**
     * Any parse error, even in a single entry, yields an empty list; missing fields fall back to
     * "free", 0 and false.
     */
    fun loadHistory(): List<HistoryItem> = try {
        val arr = JSONArray(prefs.getString("history", "[]") ?: "[]")
        (0 until arr.length()).map { val o = arr.getJSONObject(it)
            HistoryItem(o.optString("src"), o.optString("dst"), o.optString("engine", "free"),
                o.optLong("time", 0L), o.optBoolean("fav", false)) }
    } catch (_: Exception) { emptyList() }

    fun saveHistory(items: List<HistoryItem>) {
        val arr = JSONArray()
        // Only the first 1200 items are written; saving 1500 drops the last 300.
        items.take(1200).forEach { arr.put(JSONObject().put("src", it.src).put("dst", it.dst).put("engine", it.engine).put("time", it.time).put("fav", it.fav)) }
        prefs.edit().putString("history", arr.toString()).apply()
    }

    /**
     * Every entry with this time flips, so two entries sharing a timestamp both toggle.
     */
    fun toggleFav(time: Long): List<HistoryItem> {
        val l = loadHistory().map { if (it.time == time) it.copy(fav = !it.fav) else it }; saveHistory(l); return l
    }
    fun deleteHistory(time: Long): List<HistoryItem> {
        // Removes every entry whose time matches, not just the first.
        val l = loadHistory().filterNot { it.time == time }; saveHistory(l); return l
    }

    // account session
    var token: String? get() = prefs.getString("token", null); set(v) { prefs.edit().putString("token", v).apply() }
    var userName: String? get() = prefs.getString("userName", null); set(v) { prefs.edit().putString("userName", v).apply() }
    var userEmail: String? get() = prefs.getString("userEmail", null); set(v) { prefs.edit().putString("userEmail", v).apply() }
    var lastSync: Long get() = prefs.getLong("lastSync", 0L); set(v) { prefs.edit().putLong("lastSync", v).apply() }
    var encKey: String? get() = prefs.getString("encKey", null); set(v) { prefs.edit().putString("encKey", v).apply() }
    /**
     * Each value is a separate apply write; lastSync is left unchanged.
     */
    fun saveAuth(token: String, name: String, email: String, encKey: String) {
        this.token = token; userName = name; userEmail = email; this.encKey = encKey
    }
    fun clearAuth() {
        // Also resets lastSync to its 0 default.
        token = null; userName = null; userEmail = null; lastSync = 0L; encKey = null
    }

    // ===== 剪贴板监听 + 悬浮球 =====
    var lastClip: String? get() = prefs.getString("last_clip", null); set(v) { prefs.edit().putString("last_clip", v).apply() }
    var overlayX: Int get() = prefs.getInt("overlay_x", 0); set(v) { prefs.edit().putInt("overlay_x", v).apply() }
    var overlayY: Int get() = prefs.getInt("overlay_y", 240); set(v) { prefs.edit().putInt("overlay_y", v).apply() }
    /**
     * Panel coordinates default to -1, unlike the overlay's defaults of 0 and 240.
     */
    var overlayPanelX: Int get() = prefs.getInt("overlay_panel_x", -1); set(v) { prefs.edit().putInt("overlay_panel_x", v).apply() }
    var overlayPanelY: Int get() = prefs.getInt("overlay_panel_y", -1); set(v) { prefs.edit().putInt("overlay_panel_y", v).apply() }
}
