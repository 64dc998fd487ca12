/*
 * Drives the chat screen end to end in MainActivity under Robolectric, with the built-in openai
 * provider pointed at a MockWebServer that replays OpenAI-style SSE replies. Each test enqueues a
 * reply before the action that sends, then waits for the text to appear and for the ViewModel to
 * stop sending. It then reads the recorded request to check the history the app sent. Requests are
 * taken in order, so every send's request must be consumed before the next is read.
 */
package com.example.chatkit.ui.chat

import android.content.ClipboardManager
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import com.example.chatkit.ChatViewModel
import com.example.chatkit.FreshViewModelFactory
import com.example.chatkit.MainActivity
import java.util.concurrent.TimeUnit.SECONDS
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatScreenTest {
    /**
     * Order 0 wraps the activity rule, so the ViewModel factory is cleared before the activity
     * starts.
     */
    @get:Rule(order = 0)
    val fresh = FreshViewModelFactory()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()
    private val server = MockWebServer().apply { start() }
    /**
     * Lazy, so it is looked up only once the activity exists. Asking the provider on the same
     * activity returns the ViewModel the screen uses.
     */
    private val vm by lazy { ViewModelProvider(rule.activity)[ChatViewModel::class.java] }

    // runCatching: the throttled stream's server thread may still sleep after stop.
    @After
    fun tearDown() {
        runCatching { server.shutdown() }
    }

    /**
     * The text goes into the JSON unescaped, so callers write JSON escapes themselves. In Kotlin,
     * "\\n" becomes a JSON newline.
     */
    private fun chunk(s: String) = "data: {\"choices\":[{\"delta\":{\"content\":\"$s\"}}]}\n\n"
    /**
     * With no parts the body is just [DONE].
     */
    private fun sse(vararg parts: String) = MockResponse().setHeader("Content-Type", "text/event-stream")
        .setBody(parts.joinToString("") { chunk(it) } + "data: [DONE]\n\n")

    /**
     * Runs on the UI thread once idle, replacing the openai provider's URL and key with the mock
     * server and "k".
     */
    private fun useServer() = rule.runOnIdle {
        val url = server.url("/v1").toString().trimEnd('/')
        vm.updateProvider(vm.settings.value.provider("openai")!!.copy(baseUrl = url, apiKey = "k"))
    }

    private fun click(desc: String) = rule.onNodeWithContentDescription(desc).performClick()
    // Also waits for the reply to finish, as send is ignored while one streams.
    private fun waitText(s: String) = rule.waitUntil(10_000) {
        rule.onAllNodesWithText(s, substring = true).fetchSemanticsNodes().isNotEmpty() && !vm.sending.value
    }
    private fun gone(s: String) = rule.onNodeWithText(s).assertDoesNotExist()
    private fun send(s: String) {
        rule.onNode(hasSetTextAction()).performTextInput(s)
        click("发送")
    }
    /**
     * Matches the text field inside a dialog, which keeps it apart from the chat input.
     */
    private val dialogField = hasSetTextAction() and hasAnyAncestor(isDialog())
    private fun replaceIn(new: String) {
        rule.onNode(dialogField).performTextReplacement(new)
        rule.onNodeWithText("确定").performClick()
    }
    /**
     * Waits up to 10 seconds for the next request; the !! fails the test if none arrived.
     */
    private fun req() = JSONObject(server.takeRequest(10, SECONDS)!!.body.readUtf8())
    /**
     * Flattens the sent messages to "role:content" strings for direct list comparison.
     */
    private fun msgs() = req().getJSONArray("messages").let { a ->
        (0 until a.length()).map { a.getJSONObject(it).run { getString("role") + ":" + getString("content") } }
    }

    @Test
    fun sendRegenerateEditDeleteClear() {
        useServer()
        server.enqueue(sse("你好", "世界"))
        send("一")
        waitText("你好世界")
        // Consumes the first request so that msgs below reads the second send's request.
        req()
        click("更多")
        rule.onNodeWithText("会话设置").performClick()
        rule.onNode(dialogField).performTextReplacement("简短")
        rule.onNodeWithText("完成").performClick()
        server.enqueue(sse("二答"))
        send("二")
        waitText("二答")
        // The conversation's system prompt comes first, followed by the full history up to the new
        // user turn.
        val history = listOf("system:简短", "user:一", "assistant:你好世界", "user:二")
        assertEquals(history, msgs())

        server.enqueue(sse("重答"))
        click("重新生成")
        waitText("重答")
        gone("二答")
        // Regenerate resends the same history, and the replaced answer is removed from the screen.
        assertEquals(history, msgs())

        server.enqueue(sse("改答"))
        rule.onAllNodesWithContentDescription("编辑").onLast().performClick()
        replaceIn("三")
        waitText("改答")
        gone("重答")
        // Editing the last user turn to 三 replaces it in the resent history and drops the old
        // reply.
        assertEquals(listOf("system:简短", "user:一", "assistant:你好世界", "user:三"), msgs())

        rule.onAllNodesWithContentDescription("删除").onLast().performClick()
        gone("改答")
        click("更多")
        rule.onNodeWithText("清空消息").performClick()
        // After clearing, no per-message delete buttons remain.
        rule.onAllNodesWithContentDescription("删除").assertCountEquals(0)
    }

    @Test
    fun pickerChipCopyAndStop() {
        useServer()
        click("选择模型")
        rule.onNodeWithText("gpt-4o-mini").performClick()
        // The reply is a fenced kt code block holding the single line val x = 1.
        server.enqueue(sse("```kt\\nval x = 1\\n```"))
        rule.onNodeWithText("简单总结一下").performClick()
        waitText("val x = 1")
        val body = req()
        assertEquals("gpt-4o-mini", body.getString("model"))
        // The chip's text is sent as the message at index 1.
        assertEquals("简单总结一下", body.getJSONArray("messages").getJSONObject(1).getString("content"))
        click("复制代码")
        val clip = rule.activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals("val x = 1", clip.getItemAt(0).text.toString())

        // The throttle also paces the request body, so the first period is padded (an SSE comment) to hold it.
        val first = ": " + "x".repeat(4000) + "\n" + chunk("前半")
        // At first's byte count per 10 seconds, the first period delivers the padding and 前半, then
        // stalls before 后半, so the stop lands mid-stream.
        server.enqueue(sse().setBody(first + chunk("后半")).throttleBody(first.toByteArray().size.toLong(), 10, SECONDS))
        send("慢")
        rule.waitUntil(10_000) { rule.onAllNodesWithText("前半").fetchSemanticsNodes().isNotEmpty() }
        click("停止")
        // Stopping keeps only the partial text already received in the last message.
        assertEquals("前半", vm.current.value!!.messages.last().content)
        // The send button returns, and no indeterminate progress indicator is left.
        rule.onNodeWithContentDescription("发送").assertExists()
        rule.onNode(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).assertDoesNotExist()
    }

    @Test
    fun drawerNoticeAndRecreate() {
        useServer()
        server.enqueue(sse("答甲"))
        send("甲")
        waitText("答甲")
        click("会话列表")
        rule.onNodeWithText("新对话").performClick()
        // 新对话 leaves no current conversation until a send creates one.
        rule.runOnIdle { assertNull(vm.current.value) }
        server.enqueue(sse("答乙"))
        send("乙")
        waitText("答乙")
        click("会话列表")
        rule.onNodeWithText("甲").performClick()
        // Each conversation's title is the first message sent in it.
        rule.runOnIdle { assertEquals("甲", vm.current.value?.title) }
        click("会话列表")
        // After renaming and deleting entry [0], only 甲 remains, so entry [0] is the conversation
        // started with 乙.
        rule.onAllNodesWithContentDescription("重命名")[0].performClick()
        replaceIn("丙")
        rule.onNodeWithText("丙").assertExists()
        rule.onAllNodesWithContentDescription("删除会话")[0].performClick()
        gone("丙")
        rule.runOnIdle { assertEquals(listOf("甲"), vm.conversations.value.map { it.title }) }
        rule.onNode(hasText("甲") and hasClickAction()).performClick()

        // With every provider disabled, a send produces the notice instead of a request.
        rule.runOnIdle { vm.settings.value.providers.forEach { vm.updateProvider(it.copy(enabled = false)) } }
        send("丁")
        waitText("还没有可用的模型服务")

        click("设置")
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("OpenAI"))
        rule.onNodeWithText("OpenAI").performClick()
        // An empty data array leads to the 服务没有返回模型列表 notice.
        server.enqueue(MockResponse().setBody("{\"data\":[]}"))
        click("拉取模型列表")
        waitText("服务没有返回模型列表")
        // The notice disappears by itself within 15 seconds, and vm.notice is null again.
        rule.waitUntil(15_000) { rule.onAllNodesWithText("服务没有返回模型列表").fetchSemanticsNodes().isEmpty() }
        assertNull(vm.notice.value)
        // After recreation the provider editor is still open, and back then goes up to the
        // settings root showing 外观.
        rule.activityRule.scenario.recreate()
        rule.onNodeWithContentDescription("拉取模型列表").assertExists()
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithText("外观").assertExists()
    }
}
