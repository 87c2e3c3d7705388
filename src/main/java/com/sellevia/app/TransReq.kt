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
