package com.sellevia.app

/** A language {code, label}. */
data class Lang(val code: String, val label: String)
