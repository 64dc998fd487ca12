package com.example.chatkit.data

/** 生成参数：系统提示词 + 温度 + 上限。 */
data class GenParams(
    val systemPrompt: String = "",
    val temperature: Float = 0.7f,
    val maxTokens: Int? = null,
)
