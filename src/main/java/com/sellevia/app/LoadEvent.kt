package com.sellevia.app

/** Request to load text into the translator; auto=true when it came from the clipboard in auto mode. */
data class LoadEvent(val text: String, val auto: Boolean, val dst: String = "")
