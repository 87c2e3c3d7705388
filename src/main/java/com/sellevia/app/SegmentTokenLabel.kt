/*
 * Shows the compact segmentation label: a 16dp icon followed by the text, both tinted with the
 * theme's primary color. This code only reads showInputTokens and never writes it. When that state
 * changes elsewhere, the label recomposes and the text switches between bold and medium weight.
 */
package com.sellevia.app

import androidx.compose.foundation.layout.Arrangement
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

/** 「分词」标签：紧凑图标 + 文字，showInputTokens 为真时文字加粗。 */
@Composable
internal fun SegmentTokenLabel(showInputTokens: MutableState<Boolean>) {
    // Reading the color once makes the icon and the text share the same primary color, so both
    // follow a theme change together.
    val p = MaterialTheme.colorScheme.primary
    Row(
        Modifier.padding(horizontal = 6.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            painter = painterResource(R.drawable.ic_segment),
            contentDescription = "分词",
            modifier = Modifier.size(16.dp),
            tint = p,
        )
        Spacer(Modifier.width(4.dp))
        // The font weight is read from showInputTokens.value during composition, and that read is
        // what makes later changes recompose this label.
        Text(
            text = "分词",
            color = p,
            fontWeight = if (showInputTokens.value) FontWeight.Bold else FontWeight.Medium,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
