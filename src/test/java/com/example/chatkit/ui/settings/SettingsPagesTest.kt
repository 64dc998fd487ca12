/*
 * Works the settings pages in MainActivity under Robolectric. Each change is checked both on
 * screen and in the ViewModel's settings, which s reads fresh on every access. The order-0 rule
 * clears the ViewModel factory before the activity starts, so each test begins from default
 * settings. list, scrollClick and switchOf find rows in the one scrollable settings list by their
 * visible labels.
 */
package com.example.chatkit.ui.settings

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.core.view.WindowCompat
import androidx.lifecycle.ViewModelProvider
import androidx.test.espresso.Espresso
import com.example.chatkit.ChatViewModel
import com.example.chatkit.FreshViewModelFactory
import com.example.chatkit.MainActivity
import com.example.chatkit.data.ColorMode
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import java.util.concurrent.TimeUnit
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsPagesTest {
    @get:Rule(order = 0) val fresh = FreshViewModelFactory()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    /**
     * A getter, so each use asks the provider again; for the same activity it returns the
     * ViewModel the screen uses.
     */
    private val vm get() = ViewModelProvider(rule.activity)[ChatViewModel::class.java]
    private val s get() = vm.settings.value
    /**
     * The settings list is found as the node with a scroll-to-index action.
     */
    private val list get() = rule.onNode(hasScrollToIndexAction())

    private fun settings() = rule.onNodeWithContentDescription("设置").performClick()
    private fun scrollClick(t: String) {
        list.performScrollToNode(hasText(t))
        rule.onNodeWithText(t).performClick()
    }
    /**
     * Finds the toggle whose ancestor row holds the label, so it relies on that label being unique
     * on the page.
     */
    private fun switchOf(t: String) = rule.onNode(isToggleable() and hasAnyAncestor(hasText(t)))

    // The mode rows' check icon has no semantics (and captureToImage renders black here), so the
    // applied theme is read from the status bar icons it sets: light icons for a light theme.
    private val lightBars: Boolean
        get() {
            // Lets pending composition settle so the chosen theme has set the window's bars before
            // they are read.
            rule.waitForIdle()
            val w = rule.activity.window
            return WindowCompat.getInsetsController(w, w.decorView).isAppearanceLightStatusBars
        }

    @Test
    fun appearanceChoicesSaveAndShow() {
        settings()
        // The defaults give a light theme, so the icons start light.
        assertTrue(lightBars)
        rule.onNodeWithText("深色").performClick()
        assertEquals(ColorMode.DARK, s.colorMode)
        assertFalse(lightBars)

        // Dynamic colour starts on; turning it off and AMOLED on are both saved and shown.
        switchOf("动态取色").assertIsOn().performClick()
        rule.onNodeWithText("AMOLED 黑").performClick()
        assertFalse(s.dynamicColor)
        assertTrue(s.amoled)
        switchOf("动态取色").assertIsOff()
        switchOf("AMOLED 黑").assertIsOn()

        // Swatches are unlabelled boxes; the selected one carries its colour name on the check.
        rule.onNodeWithContentDescription("丁香紫").onSiblings()
            .filter(hasClickAction() and SemanticsMatcher.keyNotDefined(SemanticsProperties.Text))[0]
            .performScrollTo().performClick()
        // Clicking the first unlabelled clickable sibling of the selected swatch saves this seed
        // colour.
        assertEquals(0xFF00639B, s.seedColor)
        // The check moves to the newly selected swatch, whose description becomes 湖蓝.
        rule.onNodeWithContentDescription("湖蓝").assertExists()
        rule.onNodeWithContentDescription("丁香紫").assertDoesNotExist()
    }

    @Test
    fun customProviderIsAddedOpenedAndDeleted() {
        settings()
        scrollClick("添加自定义供应商")
        // A new custom provider is appended last with the numbered default name.
        val p = s.providers.last()
        assertEquals("自定义供应商 1", p.name)
        scrollClick(p.name)
        list.performScrollToNode(hasText("自定义请求头"))
        // The delete row's label is empty: it is the last clickable row of the 高级 card.
        rule.onNodeWithText("自定义请求头").onSiblings().filter(hasClickAction()).onLast()
            .performScrollTo().performClick()
        // Deleting returns to the settings root and removes the provider from both the settings
        // and the list.
        rule.onNodeWithText("设置").assertExists()
        list.performScrollToNode(hasText("添加自定义供应商"))
        assertNull(s.provider(p.id))
        rule.onNodeWithText(p.name).assertDoesNotExist()
    }

    @Test
    fun editorSavesUrlAndKeyAndBackGoesUpOneLevel() {
        settings()
        scrollClick("OpenAI")
        // The URL field is found by its current default text. Edits are saved as typed, with no
        // save button.
        rule.onNodeWithText("https://api.openai.com/v1").performTextReplacement("http://h.test/v1")
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.Password)).performTextReplacement("sk-1")
        val p = s.provider("openai")!!
        assertEquals("http://h.test/v1", p.baseUrl)
        assertEquals("sk-1", p.apiKey)

        Espresso.pressBack()
        rule.onNodeWithText("设置").assertExists()
        // The provider row's summary shows its model count and the edited URL.
        list.performScrollToNode(hasText("3 个模型 · http://h.test/v1"))
        scrollClick("OpenAI")
        rule.onNodeWithText("http://h.test/v1").assertExists()
        // The on-screen back button also goes up one level, to the settings root.
        rule.onNodeWithContentDescription("返回").performClick()
        rule.onNodeWithText("设置").assertExists()

        // Back from the settings root returns to the chat screen.
        Espresso.pressBack()
        rule.onNodeWithText("输入消息").assertExists()
        settings()
        rule.onNodeWithContentDescription("返回").performClick()
        rule.onNodeWithText("输入消息").assertExists()
    }

    @Test
    fun fetchModelsFillsGeminiListAndShowsCount() {
        // The one-second body delay leaves time to edit the key while the fetch is in flight.
        val server = MockWebServer()
        server.enqueue(MockResponse().setBody("""{"models":[{"name":"models/gemini-z"},{"name":"models/gemini-a"}]}""")
            .setBodyDelay(1, TimeUnit.SECONDS))
        server.start()
        try {
            vm.updateProvider(s.provider("gemini")!!.copy(baseUrl = server.url("/v1beta").toString().trimEnd('/'), apiKey = "gk"))
            settings()
            scrollClick("Google Gemini")
            rule.onNodeWithContentDescription("拉取模型列表").performClick()
            val req = server.takeRequest()
            // The Gemini listing goes to base/models with the key as a query parameter.
            assertEquals("/v1beta/models", req.requestUrl!!.encodedPath)
            assertEquals("gk", req.requestUrl!!.queryParameter("key"))
            // A key typed while the list is on its way stays.
            rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.Password)).performTextReplacement("gk2")
            // The models arrive as z, a and are saved sorted as a, z.
            rule.waitUntil(5000) { s.provider("gemini")!!.models == listOf("gemini-a", "gemini-z") }
            // A notice reports how many models were fetched.
            rule.waitUntil(5000) { rule.onAllNodesWithText("已拉到 2 个模型").fetchSemanticsNodes().isNotEmpty() }
            assertEquals("gk2", s.provider("gemini")!!.apiKey)
        } finally {
            server.shutdown()
        }
    }

    @Test
    fun defaultsAreSavedAndQuickMessagesReachTheChat() {
        settings()
        list.performScrollToNode(hasText("默认系统提示词"))
        // The system prompt field is found by its current value, read from the settings.
        rule.onNodeWithText(s.defaultSystemPrompt).performTextReplacement("只说英文")
        assertEquals("只说英文", s.defaultSystemPrompt)

        list.performScrollToNode(hasText("默认 Temperature"))
        // Sets the temperature slider directly through its SetProgress action; both the stored
        // value and the label follow.
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(1.2f) }
        assertEquals(1.2f, s.defaultTemperature, 0.01f)
        rule.onNodeWithText("1.2").assertExists()

        list.performScrollToNode(hasText("快捷消息"))
        // Quick messages are one text field split on ASCII and full-width commas.
        rule.onNodeWithText("简单总结一下，翻译成英文，再详细一点").performTextReplacement("甲, ,")
        // Typed on after a separator: the field keeps the text as typed.
        val quick = rule.onNode(hasSetTextAction() and hasText("甲", substring = true))
        quick.performTextInput("乙 ")
        quick.performTextInput("丙，")
        // Blank and empty items are dropped, and the inner space in "乙 丙" stays.
        assertEquals(listOf("甲", "乙 丙"), s.quickMessages)
        rule.onNodeWithText("甲, ,乙 丙，").assertExists()

        rule.onNodeWithContentDescription("返回").performClick()
        // The chat shows the new quick messages as chips, and the old default chip is gone.
        rule.onNodeWithText("乙 丙").assertExists()
        rule.onNodeWithText("简单总结一下").assertDoesNotExist()
    }

    @Test
    fun clearAllChatsAsksThenEmptiesTheList() {
        // With every provider off, a send only leaves a notice, which still creates a conversation.
        s.providers.forEach { vm.updateProvider(it.copy(enabled = false)) }
        // Called on the ViewModel directly rather than through the UI.
        vm.send("你好")
        assertEquals(1, vm.conversations.value.size)
        settings()
        scrollClick("清空所有聊天记录")
        rule.onNodeWithText("清空所有聊天记录？").assertExists()
        // Cancelling closes the confirmation and keeps the conversation.
        rule.onNodeWithText("取消").performClick()
        assertEquals(1, vm.conversations.value.size)

        scrollClick("清空所有聊天记录")
        // Confirming empties the conversation list.
        rule.onNodeWithText("清空").performClick()
        rule.onNodeWithText("清空所有聊天记录？").assertDoesNotExist()
        assertTrue(vm.conversations.value.isEmpty())
    }
}
