package com.sellevia.app

import android.content.Context
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowToast

/** Settings, login and the favourites sync through the app, against the stand-in server. */
@RunWith(AndroidJUnit4::class)
class SettingsSyncTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    private val email = "u${UUID.randomUUID()}@example.com"

    private fun node(m: SemanticsMatcher) = rule.onAllNodes(m).onFirst()
    private fun click(m: SemanticsMatcher) = node(m).performSemanticsAction(SemanticsActions.OnClick)
    private fun tab(name: String) = click(hasText(name) and isSelectable() and !hasText("翻译风格"))

    /** Another device's session: it logs in and answers the token and encKey. */
    private fun login(): JSONObject {
        var out: JSONObject? = null
        Cloud.login(email, "secret") { out = it.getOrThrow() }
        awaitMain { out != null }
        return out!!
    }

    private fun sealed(key: String, vararg words: Triple<String, Long, String>): String {
        val wb = JSONArray()
        words.forEach { (w, t, dst) -> wb.put(JSONObject().put("w", w).put("t", t).put("dst", dst)) }
        return JSONObject().put("v", 1).put("blob", Crypto.encryptToB64(key, JSONObject().put("wordbook", wb).toString())).toString()
    }

    @Test fun aSettingsChangeSurvivesLeavingTheTab() {
        tab("设置")
        click(hasText("DeepL") and hasClickAction())
        tab("翻译")
        tab("设置")
        node(hasText("DeepL") and hasClickAction()).assertIsSelected()
        assertEquals("deepl", Store.loadSettings().engine)
    }

    @Test fun anEditOnTheOpenTabKeepsWhatTheOverlaySavedMeanwhile() {
        tab("设置")
        rule.waitForIdle()
        PanelLangListener().onItemSelected(null, null, 2, 2)
        click(hasText("DeepL") and hasClickAction())
        assertEquals("deepl" to "en", Store.loadSettings().let { it.engine to it.target })
    }

    @Test fun loginPullsAndMergesTheCloudWordbookNewerEntryWinning() {
        val other = login()
        var pushed = false
        Cloud.push(other.getString("token"), sealed(other.getString("encKey"),
            Triple("apple", 2000L, "苹果(云)"), Triple("pear", 500L, "梨(云)"))) { pushed = it.isSuccess }
        awaitMain { pushed }
        Store.saveHistory(listOf(HistoryItem("apple", "苹果", "free", 1000, true), HistoryItem("pear", "梨", "free", 1000, true)))
        tab("设置")
        node(hasSetTextAction() and hasText("邮箱")).performTextInput(email)
        node(hasSetTextAction() and hasText("密码")).performTextInput("secret")
        click(hasText("登录") and hasClickAction())
        awaitMain { ShadowToast.getTextOfLatestToast() == "同步完成" }
        assertEquals(mapOf("apple" to "苹果(云)", "pear" to "梨"), Store.loadHistory().associate { it.src to it.dst })
        assertEquals(email, Store.userEmail)
        assertTrue(Store.lastSync > 0)
    }

    @Test fun aFavouriteIsPushedSealed() {
        val session = login()
        Store.saveAuth(session.getString("token"), "u", email, session.getString("encKey"))
        Store.saveHistory(listOf(HistoryItem("secret word", "秘密", "free", 1000, false)))
        tab("历史")
        click(hasContentDescription("收藏"))
        var data: String? = null
        awaitMain { Store.lastSync > 0 }
        Cloud.pull(session.getString("token")) { r -> data = r.getOrThrow() }
        awaitMain { data != null }
        assertFalse(data!!.contains("secret word"))
        val plain = Crypto.decryptFromB64(session.getString("encKey"), JSONObject(data!!).getString("blob"))
        assertEquals("secret word", JSONObject(plain).getJSONArray("wordbook").getJSONObject(0).getString("w"))
    }

    @Test fun aBlobSealedUnderAnotherKeyLeavesTheFavouritesAndTheCloud() {
        val session = login()
        val cloud = sealed(session.getString("encKey"), Triple("apple", 9000L, "x"), Triple("kiwi", 9000L, "y"))
        var pushed = false
        Cloud.push(session.getString("token"), cloud) { pushed = it.isSuccess }
        awaitMain { pushed }
        val local = listOf(HistoryItem("apple", "苹果", "free", 1000, true))
        Store.saveHistory(local)
        Store.saveAuth(session.getString("token"), "u", email, "mine")
        var msg: String? = null
        Sync.pullAndMerge(cloud) { msg = it }
        awaitMain { msg != null }
        var data: String? = null
        Cloud.pull(session.getString("token")) { r -> data = r.getOrThrow() }
        awaitMain { data != null }
        assertEquals(local, Store.loadHistory())
        assertNotEquals("ok", msg)
        assertEquals(cloud, data)
    }

    @Test fun blankLoginFieldsSendNothing() {
        tab("设置")
        click(hasText("登录") and hasClickAction())
        assertEquals("请输入邮箱和密码", ShadowToast.getTextOfLatestToast())
        assertNull(Store.token)
    }
}
