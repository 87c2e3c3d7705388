/*
 * Groups one versioned configuration: cache lifetime, header strings, accent color, modes, feature
 * switches and template strings.
 */
package com.sellevia.app

data class OverlayRemoteConfig(
    val configVersion: Int,
    val cacheTtlSeconds: Int,
    val title: String,
    val subtitle: String,
    val accentColor: String,
    val modes: List<OverlayModeConfig>,
    val features: OverlayFeatures,
    val ecommerceTemplates: List<String>
)
