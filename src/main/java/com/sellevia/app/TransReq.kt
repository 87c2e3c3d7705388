package com.sellevia.app

/**
 * Only engine, text, source and target are required.
 */
data class TransReq(
  val engine: String,
  val text: String,
  val source: String,
  val target: String,
  val apiKey: String = "",
  val baseUrl: String = "",
  val model: String = "",
  val profile: String = "general",
)

/** A request with the settings' engine, key (DeepL's for deepl, else the AI key), base, model and profile. */
fun Settings.request(text: String, source: String, target: String) =
  TransReq(engine, text, source, target, if (engine == "deepl") deeplKey else oaKey, oaBase, oaModel, profile)
