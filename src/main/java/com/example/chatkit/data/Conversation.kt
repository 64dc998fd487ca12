package com.example.chatkit.data

import kotlinx.serialization.Serializable

/** 一段对话：一串消息 + 该对话用的参数快照 + 元信息。 */
@Serializable
data class Conversation(
    val id: String,
    val title: String = "新对话",
    val messages: List<ChatMessage> = emptyList(),
    // 这段对话自己的生成参数
    val systemPrompt: String = "",
    val temperature: Float = 0.7f,
    val maxTokens: Int? = null,
    // 该对话当前选用的「渠道 + 模型」（默认为空）
    val providerId: String? = null,
    val model: String? = null,
    val updatedAt: Long = 0L,
) {
    /** 列表里显示的预览：最后一条非空消息的摘要。 */
    val preview: String
        get() = messages.lastOrNull { it.content.isNotBlank() }?.content
            ?.replace('\n', ' ')
            ?.take(60)
            ?: "还没有消息"
}
