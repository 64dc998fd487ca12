package com.example.chatkit.data

import kotlinx.serialization.Serializable

/** 一个模型服务：接口类型、地址、密钥与可选模型。内置供应商由 [ProviderCatalog] 提供。 */
@Serializable
data class Provider(
    val id: String,
    val name: String,
    val kind: ProviderKind = ProviderKind.OPENAI_COMPAT,
    val baseUrl: String = "",
    val apiKey: String = "",
    val models: List<String> = emptyList(),
    val enabled: Boolean = true,
    val customHeaders: Map<String, String> = emptyMap(),
    val builtin: Boolean = false,
)
