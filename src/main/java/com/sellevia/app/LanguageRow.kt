/*
 * Draws one row for picking the source and target language: a language pill on each side and a
 * round swap button between them. Both pills and the button read and write the caller's
 * MutableState holders directly. Any change to those holders therefore recomposes this row and is
 * seen by whoever owns the state. The button trades the two values in place.
 */
package com.sellevia.app

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The caller owns both states and this object only reads and writes them; ctx is used only to show
 * the toast.
 */
internal class LanguageRow(
    private val source: MutableState<String>,
    private val ctx: Context,
    private val target: MutableState<String>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Row(
            Modifier.padding(horizontal = 8.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Only the source pill gets showAuto = true, which matches the swap guard below: it
            // checks for "auto" on the source side alone.
            LangPill(
                code = source.value,
                showAuto = true,
                onCodeChange = { source.value = it },
                modifier = Modifier.weight(1f),
            )
            // 中间圆形双箭头：点击交换源/目标语言；源语言为自动检测时只显示 Toast 提示
            Surface(
                modifier = Modifier
                    .padding(horizontal = 8.dp)
                    .size(36.dp),
                shape = CircleShape,
                color = MaterialTheme.colorScheme.primaryContainer,
            ) {
                Box(contentAlignment = Alignment.Center, modifier = Modifier.fillMaxSize()) {
                    Text(
                        text = "⇄",
                        color = MaterialTheme.colorScheme.onPrimaryContainer,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.clickable {
                            // Returning before the swap keeps "auto" out of target; otherwise,
                            // with source "en" and target "zh", the lines below leave source "zh"
                            // and target "en".
                            if (source.value == "auto") {
                                toast(ctx, "自动检测无法交换")
                                return@clickable
                            }
                            // tmp keeps the old source value, because source is overwritten on the
                            // next line.
                            val tmp = source.value
                            source.value = target.value
                            target.value = tmp
                        },
                    )
                }
            }
            // With weight 1f on each pill, the two pills split the width left over after the 36dp
            // button and its 8dp padding on each side.
            LangPill(
                code = target.value,
                showAuto = false,
                onCodeChange = { target.value = it },
                modifier = Modifier.weight(1f),
            )
        }
    }
}
