/*
 * Launches MainActivity under Robolectric and checks that it opens on the chat screen, where the
 * message field hint 输入消息 and the send button described as 发送 are present.
 */
package com.example.chatkit

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsOnTheChatScreen() {
        rule.onNodeWithText("输入消息").assertExists()
        rule.onNodeWithContentDescription("发送").assertExists()
    }
}
