/*
 * Holds one suggested reply as three strings: tone, chinese and reply.
 */
package com.sellevia.app

data class RecommendedReply(
    val tone: String,
    val chinese: String,
    val reply: String
)
