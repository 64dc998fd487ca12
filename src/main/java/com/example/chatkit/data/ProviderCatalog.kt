/*
 * Supplies the built-in provider entries and blank custom ones. defaults() builds three Provider
 * values, each flagged builtin and given a fixed id, an interface kind, a base address and a model
 * list. newCustomProvider creates an empty entry of the OPENAI_COMPAT kind for the user to fill
 * in.
 */
package com.example.chatkit.data

import java.util.UUID

/** 内置供应商目录，以及新建自定义供应商。 */
object ProviderCatalog {

    /**
     * Builds a new list on every call, and every entry leaves apiKey at its empty default.
     */
    fun defaults(): List<Provider> = listOf(
        Provider(
            id = "openai",
            name = "OpenAI",
            kind = ProviderKind.OPENAI_COMPAT,
            baseUrl = "https://api.openai.com/v1",
            models = listOf("gpt-4o", "gpt-4o-mini", "o3-mini"),
            builtin = true,
        ),
        Provider(
            id = "anthropic",
            name = "Anthropic",
            kind = ProviderKind.ANTHROPIC,
            baseUrl = "https://api.anthropic.com/v1",
            models = listOf("claude-sonnet-4-5", "claude-haiku-4-5"),
            builtin = true,
        ),
        Provider(
            id = "gemini",
            name = "Google Gemini",
            kind = ProviderKind.GEMINI,
            baseUrl = "https://generativelanguage.googleapis.com/v1beta",
            models = listOf("gemini-2.5-flash", "gemini-2.5-pro"),
            builtin = true,
        ),
    )

    /**
     * The id is "custom-" plus a random UUID, so repeated calls give distinct ids; count only
     * feeds the display name, so 3 gives a name ending in " 3".
     */
    fun newCustomProvider(count: Int): Provider = Provider(
        id = "custom-" + UUID.randomUUID(),
        name = "自定义供应商 $count",
        kind = ProviderKind.OPENAI_COMPAT,
    )
}
