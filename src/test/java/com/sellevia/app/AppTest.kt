/*
 * Runs UI and parsing checks against MainActivity through a Compose test rule. The settings test
 * shows that fromJson normalises language codes and keeps overlay opacity within bounds.
 */
package com.sellevia.app

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onFirst
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AppTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun startShowsTheThreeTabs() {
        // Each tab label is matched only among selectable nodes, and the first match is taken, so
        // the same text elsewhere on screen is not counted.
        listOf("翻译", "历史", "设置").forEach { rule.onAllNodes(hasText(it) and isSelectable()).onFirst().assertIsDisplayed() }
    }

    @Test fun settingsFromJsonNormalisesTargetsAndClampsOpacity() {
        val s = Settings.fromJson(JSONObject().put("target", "zh_hans").put("overlayReplyTarget", "EN-us").put("overlayOpacity", 0.2))
        assertEquals("zh-CN", s.target)
        assertEquals("en", s.overlayReplyTarget)
        // 0.2 is raised to 0.35 and 1.5 on the next line is cut to 1.0, so overlay opacity ends up
        // between 0.35 and 1.0.
        assertEquals(0.35f, s.overlayOpacity)
        assertEquals(1.0f, Settings.fromJson(JSONObject().put("overlayOpacity", 1.5)).overlayOpacity)
    }
}
