/*
 * Keeps one AppSettings value as JSON in private shared preferences and exposes it through a
 * StateFlow. The flow is seeded by load at construction, which merges stored providers with the
 * catalog defaults. update applies a transform to the current value, publishes the result, then
 * writes it back.
 */
package com.example.chatkit.data

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json

/**
 * 基于 SharedPreferences 的设置存储，保存整份 [AppSettings] 的 JSON，
 * 通过 StateFlow 对外提供响应式读取。
 */
class SettingsStore(context: Context) {
    private val prefs = context.applicationContext
        .getSharedPreferences("chatkit-settings", Context.MODE_PRIVATE)
    private val json = Json {
        // Unknown keys are skipped, so stored JSON with fields AppSettings does not declare still
        // decodes.
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    private val _settings = MutableStateFlow(load())
    val settings: StateFlow<AppSettings> = _settings.asStateFlow()

    private fun load(): AppSettings {
        val raw = prefs.getString(KEY, null)
        // Missing or undecodable JSON falls back to a default AppSettings instead of throwing.
        val loaded = raw?.let { runCatching { json.decodeFromString<AppSettings>(it) }.getOrNull() }
            ?: AppSettings()
        // 用最新的内置目录刷新内置供应商的名称、类型和模型列表，保留用户保存的其余字段；
        // 不在内置目录中的自定义供应商原样追加在后面。
        val savedById = loaded.providers.associateBy { it.id }
        val defaults = ProviderCatalog.defaults()
        val merged = defaults.map { def ->
            val saved = savedById[def.id]
            if (saved != null) {
                saved.copy(name = def.name, kind = def.kind, models = def.models, builtin = true)
            } else {
                def
            }
        } + loaded.providers.filter { existing -> defaults.none { it.id == existing.id } }
        return loaded.copy(providers = merged)
    }

    fun update(block: (AppSettings) -> AppSettings) {
        val next = block(_settings.value)
        _settings.value = next
        // apply writes asynchronously, while the flow already holds next, so readers see it before
        // the disk write ends.
        prefs.edit().putString(KEY, json.encodeToString(next)).apply()
    }

    private companion object {
        const val KEY = "value"
    }
}
