/*
 * Draws a small delete icon button that resets the translation screen's shared state on tap. The
 * four MutableState holders come from the caller, so these writes recompose every other view that
 * reads them.
 */
package com.sellevia.app

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class TranslateScreenClearAction(
    private val input: MutableState<String>,
    private val output: MutableState<String>,
    private val error: MutableState<String?>,
    private val selectedInputWord: MutableState<String?>
) {
    @Composable
    fun AnimatedVisibilityScope.Content() {
        // Input and output become empty strings while error and selectedInputWord become null, so
        // a selected word cannot outlive the text it came from.
        IconButton(
            onClick = {
                input.value = ""
                output.value = ""
                error.value = null
                selectedInputWord.value = null
            },
            modifier = Modifier.size(32.dp)
        ) {
            Icon(Icons.Filled.Delete, contentDescription = "清空")
        }
    }
}
