package com.sellevia.app

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Shows the engine of the most recent saved item rather than only the current setting, so the tag
 * matches the engine that produced it.
 */
@Composable
internal fun EngineTagLabel(
    settings: MutableState<Settings>,
    lastSaved: MutableState<HistoryItem?>,
) {
    // Falls back to the configured engine when the last saved item has none.
    val tagEngine = lastSaved.value?.engine ?: settings.value.engine

    Text(
        text = engineTag(tagEngine),
        style = MaterialTheme.typography.labelSmall,
        color = MaterialTheme.colorScheme.onSecondaryContainer,
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
    )
}

/** Short label of an engine id. */
fun engineTag(engine: String): String = when (engine) {
    "free" -> "免费"
    "deepl" -> "DeepL"
    "openai" -> "AI"
    else -> engine
}
