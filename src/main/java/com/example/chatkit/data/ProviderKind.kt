package com.example.chatkit.data

import kotlinx.serialization.Serializable

/**
 * 供应商协议类型。
 *  - [OPENAI_COMPAT]：OpenAI 兼容接口。
 *  - [ANTHROPIC]：Anthropic 原生接口。
 *  - [GEMINI]：Gemini 原生接口。
 */
@Serializable
enum class ProviderKind { OPENAI_COMPAT, ANTHROPIC, GEMINI }
