/*
 * Draws the content of the compact segmentation toggle: a 16 dp primary-tinted icon and a matching
 * text label in a row. The only state it reads is showResultTokens, which sets the label weight to
 * Bold when true and Medium when false. The component never changes that state itself.
 */
package com.sellevia.app

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun SegmentIconAndLabel(
    showResultTokens: MutableState<Boolean>,
) {
    Row(
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            painter = painterResource(R.drawable.ic_segment),
            contentDescription = "分词",
            modifier = Modifier.size(16.dp),
            tint = MaterialTheme.colorScheme.primary,
        )
        // Fixed 4 dp gap between icon and label, inside the row's own padding of 6 dp horizontal
        // and 4 dp vertical.
        Spacer(Modifier.width(4.dp))
        Text(
            text = "分词",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.primary,
            fontWeight = if (showResultTokens.value) FontWeight.Bold else FontWeight.Medium,
        )
    }
}
