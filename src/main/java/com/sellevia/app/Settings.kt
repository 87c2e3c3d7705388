/*
 * Holds translation, clipboard and overlay preferences as one immutable value and converts it to
 * and from JSON; fromJson reads back the keys that toJson writes.
 */
package com.sellevia.app

import org.json.JSONObject

data class Settings(
  val engine: String = "free",
  val deeplKey: String = "",
  val oaBase: String = "",
  val oaKey: String = "",
  val oaModel: String = "gpt-4o-mini",
  val source: String = "auto",
  val target: String = "zh-CN",
  val clipEnabled: Boolean = true,
  val clipAction: String = "dialog",
  val profile: String = "general",
  val overlayEnabled: Boolean = false,
  val overlayReplyTarget: String = "en",
  val overlayMode: String = "normal",
  val overlayOpacity: Float = 0.90f
) {
  /**
   * Opacity is widened to Double so that optDouble in fromJson reads the stored number back.
   */
  fun toJson(): JSONObject = JSONObject()
    .put("engine", engine)
    .put("deeplKey", deeplKey)
    .put("oaBase", oaBase)
    .put("oaKey", oaKey)
    .put("oaModel", oaModel)
    .put("source", source)
    .put("target", target)
    .put("clipEnabled", clipEnabled)
    .put("clipAction", clipAction)
    .put("profile", profile)
    .put("overlayEnabled", overlayEnabled)
    .put("overlayReplyTarget", overlayReplyTarget)
    .put("overlayMode", overlayMode)
    .put("overlayOpacity", overlayOpacity.toDouble())

  companion object {
    // A missing key gets the same default as the constructor, and the three key and base strings
    // fall back to empty. The two language codes also pass through normalizeLangCode.
    fun fromJson(o: JSONObject?): Settings {
      // A null object gives an all-default Settings.
      if (o == null) return Settings()
      // Opacity is clamped to 0.35–1.0, so a stored 0.2 comes back as 0.35 and 1.5 comes back as
      // 1.0.
      return Settings(
        engine = o.optString("engine", "free"),
        deeplKey = o.optString("deeplKey"),
        oaBase = o.optString("oaBase"),
        oaKey = o.optString("oaKey"),
        oaModel = o.optString("oaModel", "gpt-4o-mini"),
        source = o.optString("source", "auto"),
        target = normalizeLangCode(o.optString("target", "zh-CN")),
        clipEnabled = o.optBoolean("clipEnabled", true),
        clipAction = o.optString("clipAction", "dialog"),
        profile = o.optString("profile", "general"),
        overlayEnabled = o.optBoolean("overlayEnabled", false),
        overlayReplyTarget = normalizeLangCode(o.optString("overlayReplyTarget", "en")),
        overlayMode = o.optString("overlayMode", "normal"),
        overlayOpacity = o.optDouble("overlayOpacity", 0.90).toFloat().coerceIn(0.35f, 1.00f)
      )
    }
  }
}
