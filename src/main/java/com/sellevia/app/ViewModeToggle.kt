/*
 * Provides a two-segment switch that writes 0 or 1 into a shared MutableIntState. Each segment
 * reads that same state to pick its fill and label style, so the highlight always matches what
 * other readers of viewMode see, such as the status row's message choice. Any value other than 0
 * or 1 leaves both segments unselected.
 */
package com.sellevia.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun ViewModeToggle(viewMode: MutableIntState) {
    Row(
        modifier = Modifier.padding(2.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Tapping this segment selects mode 0. It fills with the primary colour only while
        // selected and is otherwise transparent, so the parent background shows through.
        Surface(
            onClick = { viewMode.intValue = 0 },
            shape = RoundedCornerShape(8.dp),
            color = if (viewMode.intValue == 0)
                MaterialTheme.colorScheme.primary
            else Color.Transparent,
        ) {
            ViewModeOcrLabel(viewMode)
        }
        // Mirrors the first segment for mode 1, and the same state drives its fill.
        Surface(
            onClick = { viewMode.intValue = 1 },
            shape = RoundedCornerShape(8.dp),
            color = if (viewMode.intValue == 1)
                MaterialTheme.colorScheme.primary
            else Color.Transparent,
        ) {
            ViewModeTransLabel(viewMode)
        }
    }
}

/**
 * Ties the fixed source-text label to mode 0, so its styling follows the same test as the surface
 * colour.
 */
@Composable
internal fun ViewModeOcrLabel(viewMode: MutableIntState) = ViewModeLabel("原文", viewMode.intValue == 0)

/**
 * Ties the fixed translation label to mode 1.
 */
@Composable
internal fun ViewModeTransLabel(viewMode: MutableIntState) = ViewModeLabel("译文", viewMode.intValue == 1)

@Composable
private fun ViewModeLabel(text: String, selected: Boolean) {
    // Selected text uses onPrimary so it contrasts with the primary fill, plus semi-bold weight.
    // Unselected text uses onSurface against the transparent segment.
    Text(
        text,
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
        color = if (selected) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurface,
        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
        style = MaterialTheme.typography.labelMedium,
    )
}
