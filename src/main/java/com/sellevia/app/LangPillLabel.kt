/*
 * Renders a language label, adding a dot prefix and semibold weight when its code equals the given
 * code.
 */
package com.sellevia.app

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

@Composable
internal fun LangPillLabel(lang: Lang, code: String) {
    Text(
        text = if (lang.code == code) "● ${lang.label}" else lang.label,
        fontWeight = if (lang.code == code) FontWeight.SemiBold else FontWeight.Normal
    )
}
