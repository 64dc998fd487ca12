/*
 * Holds the app's persisted settings as one serializable value; kotlinx.serialization fills any
 * field absent from stored data with its default here, and a lookup finds a configured provider by
 * id.
 */
package com.example.chatkit.data

import kotlinx.serialization.Serializable

@Serializable
data class AppSettings(
    val providers: List<Provider> = emptyList(),
    val colorMode: ColorMode = ColorMode.SYSTEM,
    val amoled: Boolean = false,
    val dynamicColor: Boolean = true,
    val seedColor: Long = 0xFF6750A4,
    val defaultSystemPrompt: String = "你是一个乐于助人的 AI 助手，请用简体中文回答。",
    val defaultTemperature: Float = 0.7f,
    val quickMessages: List<String> = listOf("简单总结一下", "翻译成英文", "再详细一点"),
    val fontScale: Float = 1.0f,
    val lastProviderId: String? = null,
    val lastModel: String? = null
) {
    /**
     * Returns the first provider in list order whose id equals the argument, so duplicate ids
     * resolve to the earliest entry and an unmatched id yields null.
     */
    fun provider(id: String?): Provider? = providers.firstOrNull { it.id == id }
}
