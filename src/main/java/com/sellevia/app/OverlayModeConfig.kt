/*
 * Describes one overlay mode by an id plus label, icon, title and subtitle strings.
 */
package com.sellevia.app

data class OverlayModeConfig(
    val id: String,
    val label: String,
    val icon: String,
    val title: String,
    val subtitle: String
)
