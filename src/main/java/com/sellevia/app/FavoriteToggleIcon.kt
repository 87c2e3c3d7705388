/*
 * Shows a heart icon for whether the last saved history item is a favorite: filled and
 * error-tinted when fav is true, outlined and onSurfaceVariant-tinted otherwise. A null item takes
 * the outlined look, and the icon has no click handling of its own.
 */
package com.sellevia.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun FavoriteToggleIcon(
    lastSaved: MutableState<HistoryItem?>,
) {
    Icon(
        imageVector = if (lastSaved.value?.fav == true) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
        contentDescription = "收藏",
        tint =
            if (lastSaved.value?.fav == true) {
                MaterialTheme.colorScheme.error
            } else {
                MaterialTheme.colorScheme.onSurfaceVariant
            },
    )
}
