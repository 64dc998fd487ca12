package com.example.chatkit

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.espresso.Espresso
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README), not a test: surefire leaves it out of `mvn test`, and
 * `mvn -B test -Dtest=StartLauncher -Dmessage=...` runs it. It starts stubs/LlmStandIn.java on a
 * free local port and MainActivity under Robolectric, then works the app as a user would: in the
 * settings it turns dynamic colour off (Robolectric has no system palette) and points a built-in
 * provider (-Dprovider, default OpenAI) at the stand-in with a key, goes back to the chat, types the
 * message and sends it. Once the streamed reply ends it prints the screen's texts and writes
 * target/chatkit-start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
class StartLauncher {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val message = System.getProperty("message") ?: "你好，介绍一下你自己"
    private val providerName = System.getProperty("provider") ?: "OpenAI"

    @Test
    fun start() {
        val port = ServerSocket(0).use { it.localPort }
        val log = File("target/llm-standin.log")
        val standIn = ProcessBuilder(
            System.getProperty("java.home") + "/bin/java", "stubs/LlmStandIn.java", "$port"
        ).redirectErrorStream(true).redirectOutput(log).start()
        try {
            waitForPort(port, standIn)
            val baseUrl = "http://127.0.0.1:$port/v1"

            rule.onNodeWithContentDescription("设置").performClick()
            rule.onNode(isToggleable() and hasAnyAncestor(hasText("动态取色"))).performClick()
            rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(providerName))
            rule.onNodeWithText(providerName).performClick()
            rule.onNode(hasSetTextAction() and hasText("://", substring = true)).performTextReplacement(baseUrl)
            rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.Password))
                .performTextReplacement("stand-in-key")
            Espresso.pressBack()
            Espresso.pressBack()

            rule.onNode(hasSetTextAction()).performTextInput(message)
            rule.onNodeWithContentDescription("发送").performClick()
            val vm = ViewModelProvider(rule.activity)[ChatViewModel::class.java]
            // waitForIdle runs the main looper, where the reply's stream is collected.
            rule.waitUntil(60_000) { rule.waitForIdle(); !vm.sending.value }

            val texts = rule.onAllNodes(SemanticsMatcher("any node") { true }, useUnmergedTree = true)
                .fetchSemanticsNodes()
                .flatMap { node ->
                    (node.config.getOrNull(SemanticsProperties.Text).orEmpty() +
                        listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)))
                        .map { it.text } + node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
                }
                .filter { it.isNotBlank() }
            println("---- screen texts ($providerName via $baseUrl) ----")
            texts.forEach { println(it) }

            val shot = File("target/chatkit-start.png")
            shot.outputStream().use {
                rule.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
            }
            println("---- screenshot: ${shot.absolutePath}; stand-in log: ${log.absolutePath} ----")
            assertTrue("the stand-in's answer is not on the screen", texts.any { it.contains("本地替身服务") })
        } finally {
            standIn.destroy()
        }
    }

    private fun waitForPort(port: Int, process: Process) {
        val deadline = System.currentTimeMillis() + 60_000
        while (System.currentTimeMillis() < deadline) {
            check(process.isAlive) { "the stand-in stopped; see target/llm-standin.log" }
            if (runCatching { Socket(InetAddress.getLoopbackAddress(), port).close() }.isSuccess) return
            Thread.sleep(200)
        }
        error("the stand-in did not start on port $port")
    }
}
