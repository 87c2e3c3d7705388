/*
 * Immutable value for one lookup: query, optional phonetics, explanations, short explanation and
 * language.
 */
package com.sellevia.app

data class DictResult(
    val query: String,
    val phonetic: String? = null,
    val ukPhone: String? = null,
    val usPhone: String? = null,
    val explains: List<String> = emptyList(),
    val simpleExplain: String? = null,
    val language: String? = null
)
