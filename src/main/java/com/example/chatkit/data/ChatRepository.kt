/*
 * Keeps all conversations in one StateFlow, loaded once from SharedPreferences when the repository
 * is built. Each save writes the whole list back as a single JSON string. upsert, update, delete
 * and clear save at once. updateInMemory only changes the flow, so a later flush(id) must save it.
 * upsert and updateInMemory keep the list sorted newest first.
 */
package com.example.chatkit.data

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * 对话持久化。以 JSON 序列化整份对话列表存于单个 key。
 */
class ChatRepository(context: Context) {
    private val prefs = context.applicationContext
        .getSharedPreferences("chatkit-chats", Context.MODE_PRIVATE)
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    /**
     * prefs and json must stay declared above, because load() reads them during this initializer.
     */
    private val _conversations = MutableStateFlow(load())
    val conversations: StateFlow<List<Conversation>> = _conversations.asStateFlow()

    private fun load(): List<Conversation> {
        // Any read or decode failure gives an empty list instead of throwing.
        return runCatching {
            val raw = prefs.getString(KEY, null) ?: return emptyList()
            json.decodeFromString(ListSerializer(Conversation.serializer()), raw)
        }.getOrDefault(emptyList())
    }

    private fun persist(list: List<Conversation>) {
        prefs.edit().putString(KEY, json.encodeToString(ListSerializer(Conversation.serializer()), list)).apply()
    }

    /** 按 id 查找对话；id 为 null 或不存在时返回 null。*/
    fun find(id: String?): Conversation? =
        _conversations.value.firstOrNull { it.id == id }

    /** 新建或整体替换一条对话，按最近更新时间倒序落盘。*/
    fun upsert(conversation: Conversation) {
        // The flow's update may rerun this lambda under contention, so persist can run more than
        // once.
        _conversations.update { list ->
            val next = (list.filterNot { it.id == conversation.id } + conversation)
                .sortedByDescending { it.updatedAt }
            persist(next)
            next
        }
    }

    /** 以 id 定位后交由 [block] 改出新对话再 upsert；id 不存在或已删除时忽略。*/
    fun update(id: String, block: (Conversation) -> Conversation) {
        val old = find(id) ?: return
        // The stamp overrides any updatedAt set by block, so the conversation sorts first.
        val updated = block(old).copy(updatedAt = System.currentTimeMillis())
        upsert(updated)
    }

    /**
     * 仅更新内存状态，不落盘。随后调用 [flush] 完成持久化。
     */
    fun updateInMemory(id: String, block: (Conversation) -> Conversation) {
        // An unknown id changes nothing but a re-sort.
        _conversations.update { list ->
            list.map { if (it.id == id) block(it).copy(updatedAt = System.currentTimeMillis()) else it }
                .sortedByDescending { it.updatedAt }
        }
    }

    /** 若该 id 的对话存在，将当前内存中的对话列表落盘。*/
    fun flush(id: String) {
        // Saves every unsaved in-memory change, not only this conversation's.
        if (find(id) != null) persist(_conversations.value)
    }

    fun delete(id: String) {
        _conversations.update { list -> list.filterNot { it.id == id }.also(::persist) }
    }

    fun clear() {
        _conversations.update { emptyList<Conversation>().also(::persist) }
    }

    private companion object {
        const val KEY = "value"
    }
}
