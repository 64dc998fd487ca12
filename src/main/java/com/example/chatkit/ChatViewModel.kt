/*
 * Backs the chat screen by holding the open conversation id, resolving it against the repository's
 * conversation list, and streaming model replies into that conversation through LlmClient. A send
 * adds a conversation if needed, picks a provider and model, appends the user message, then
 * startGeneration adds an assistant placeholder that each stream event rewrites. Edits go through
 * repository.updateInMemory, and repository.flush is called at message boundaries rather than on
 * every streamed token. Only one stream runs at a time: streamJob holds it, and stop() cancels it
 * and clears streaming flags on whatever conversation is current. Settings changes go through
 * settingsStore.update.
 */
package com.example.chatkit

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.chatkit.data.AppSettings
import com.example.chatkit.data.ChatMessage
import com.example.chatkit.data.ChatRepository
import com.example.chatkit.data.ColorMode
import com.example.chatkit.data.Conversation
import com.example.chatkit.data.GenParams
import com.example.chatkit.data.LlmClient
import com.example.chatkit.data.Provider
import com.example.chatkit.data.ProviderCatalog
import com.example.chatkit.data.Role
import com.example.chatkit.data.SettingsStore
import com.example.chatkit.data.StreamEvent
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class ChatViewModel(application: Application) : AndroidViewModel(application) {

    private val settingsStore = SettingsStore(application)
    private val repository = ChatRepository(application)
    private val llm = LlmClient()

    val settings: StateFlow<AppSettings> = settingsStore.settings
    val conversations: StateFlow<List<Conversation>> = repository.conversations

    private val _currentId = MutableStateFlow<String?>(null)
    val currentId: StateFlow<String?> = _currentId.asStateFlow()

    /**
     * Emits null both when no chat is open and when the id no longer matches any conversation, for
     * example after a delete. Eagerly sharing keeps .value current even when nothing is
     * collecting.
     */
    val current: StateFlow<Conversation?> =
        _currentId.combine(repository.conversations) { id, list -> list.firstOrNull { it.id == id } }
            .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    private val _sending = MutableStateFlow(false)
    val sending: StateFlow<Boolean> = _sending.asStateFlow()

    /**
     * Holds the id of the provider whose model list is loading, or null when no fetch is running.
     */
    private val _fetchingProvider = MutableStateFlow<String?>(null)
    val fetchingProvider: StateFlow<String?> = _fetchingProvider.asStateFlow()

    /** One-shot message for the UI to show once (errors, model fetch results). */
    private val _notice = MutableStateFlow<String?>(null)
    val notice: StateFlow<String?> = _notice.asStateFlow()
    fun dismissNotice() { _notice.value = null }

    /**
     * The single running generation; startGeneration replaces it, and stop() cancels and clears
     * it.
     */
    private var streamJob: Job? = null

    // --- Conversation lifecycle ---

    fun newChat() {
        // stop() must run before the id is cleared, because it clears streaming flags on the
        // conversation that _currentId still names.
        stop()
        _currentId.value = null
    }

    fun openChat(id: String) {
        // Stopping first finishes off the old conversation's streaming message while the id still
        // points at it.
        if (_sending.value) stop()
        _currentId.value = id
    }

    fun deleteChat(id: String) {
        if (_currentId.value == id) {
            stop()
            _currentId.value = null
        }
        repository.delete(id)
    }

    fun renameChat(id: String, title: String) = repository.update(id) { it.copy(title = title) }

    fun clearAllChats() {
        stop()
        _currentId.value = null
        repository.clear()
    }

    /**
     * Reuses the current conversation only if the repository still has it. A stale or null id
     * creates a fresh conversation seeded from the default settings and makes it current.
     */
    private fun ensureConversation(): Conversation {
        _currentId.value?.let { repository.find(it) }?.let { return it }
        val s = settings.value
        val conversation = Conversation(
            id = UUID.randomUUID().toString(),
            systemPrompt = s.defaultSystemPrompt,
            temperature = s.defaultTemperature,
            providerId = s.lastProviderId,
            model = s.lastModel,
            updatedAt = System.currentTimeMillis(),
        )
        repository.upsert(conversation)
        _currentId.value = conversation.id
        return conversation
    }

    // --- Sending ---

    fun send(text: String) {
        val content = text.trim()
        // Blank input and sends made while a reply is streaming are ignored.
        if (content.isEmpty() || _sending.value) return
        val conversation = ensureConversation()
        val provider = resolveProvider(conversation)
        // Falls back in order: conversation model, then last used model, then the provider's first
        // model. For example, null, then "m1", gives "m1".
        val model = conversation.model ?: settings.value.lastModel ?: provider?.models?.firstOrNull()
        // With no usable provider or model, the text typed by the user is not stored; only the
        // error notice is appended.
        if (provider == null || model == null) {
            appendNotice(
                conversation.id,
                "还没有可用的模型服务。到「设置 → 模型服务」填一个 API Key，" +
                    "或在最下面新增一个 OpenAI 兼容服务。",
            )
            return
        }
        val userMessage = ChatMessage(
            id = UUID.randomUUID().toString(),
            role = Role.USER,
            content = content,
            createdAt = System.currentTimeMillis(),
        )
        repository.updateInMemory(conversation.id) {
            val messages = it.messages + userMessage
            // Only the first user message sets the title, cut to 24 characters, so a 30-character
            // first message gives its first 24 characters.
            it.copy(
                title = if (it.messages.none { m -> m.role == Role.USER }) content.take(24) else it.title,
                messages = messages,
                providerId = provider.id,
                model = model,
            )
        }
        // Flushed before streaming starts, so the user message is kept even if generation fails.
        repository.flush(conversation.id)
        startGeneration(conversation.id, provider, model)
    }

    fun stop() {
        // Cancelling only requests the stop; the coroutine's cancellation handler runs later and
        // does its own flush.
        streamJob?.cancel()
        streamJob = null
        _sending.value = false
        _currentId.value?.let { id ->
            repository.updateInMemory(id) { c ->
                c.copy(messages = c.messages.map { if (it.streaming) it.copy(streaming = false) else it })
            }
            repository.flush(id)
        }
    }

    /**
     * Drops the last assistant message and everything after it. For [U, A, U, A], lastAssistant is
     * 3 and trimmed is [U, A, U]. The trim is flushed by the stop() inside startGeneration, since
     * this conversation is current.
     */
    fun regenerate() {
        val conversation = _currentId.value?.let { repository.find(it) } ?: return
        val lastAssistant = conversation.messages.indexOfLast { it.role == Role.ASSISTANT }
        if (lastAssistant < 0) return
        val trimmed = conversation.messages.take(lastAssistant)
        if (trimmed.none { it.role == Role.USER }) return
        repository.updateInMemory(conversation.id) { it.copy(messages = trimmed) }
        val provider = resolveProvider(conversation) ?: return
        val model = conversation.model ?: settings.value.lastModel ?: provider.models.firstOrNull() ?: return
        startGeneration(conversation.id, provider, model)
    }

    fun editMessage(messageId: String, newContent: String) {
        val conversation = _currentId.value?.let { repository.find(it) } ?: return
        val index = conversation.messages.indexOfFirst { it.id == messageId }
        if (index < 0 || newContent.isBlank()) return
        // Keeps the messages before the edited one, puts the edited copy last, and drops
        // everything after. Editing index 2 of [U, A, U, A] leaves [U, A, U'].
        val trimmed = conversation.messages.take(index) +
            conversation.messages[index].copy(content = newContent.trim())
        repository.updateInMemory(conversation.id) { it.copy(messages = trimmed) }
        repository.flush(conversation.id)
        val provider = resolveProvider(conversation) ?: return
        val model = conversation.model ?: settings.value.lastModel ?: provider.models.firstOrNull() ?: return
        startGeneration(conversation.id, provider, model)
    }

    fun deleteMessage(messageId: String) {
        val conversation = _currentId.value?.let { repository.find(it) } ?: return
        repository.update(conversation.id) { c ->
            c.copy(messages = c.messages.filterNot { it.id == messageId })
        }
    }

    fun clearMessages() {
        val conversation = _currentId.value?.let { repository.find(it) } ?: return
        repository.update(conversation.id) { it.copy(messages = emptyList()) }
    }

    /**
     * Tries the conversation's provider, or the last used one if the conversation's is not found.
     * If that pick is missing or disabled, it falls back to the first enabled provider with a
     * non-blank key, then to any enabled one. It returns null only when none is enabled.
     */
    private fun resolveProvider(conversation: Conversation): Provider? {
        val s = settings.value
        val chosen = s.provider(conversation.providerId) ?: s.provider(s.lastProviderId)
        if (chosen != null && chosen.enabled) return chosen
        return s.providers.firstOrNull { it.enabled && it.apiKey.isNotBlank() }
            ?: s.providers.firstOrNull { it.enabled }
    }

    /**
     * The notice is an assistant message that carries only an error and no content.
     */
    private fun appendNotice(conversationId: String, text: String) {
        val message = ChatMessage(
            id = UUID.randomUUID().toString(),
            role = Role.ASSISTANT,
            error = text,
            createdAt = System.currentTimeMillis(),
        )
        repository.updateInMemory(conversationId) {
            it.copy(messages = it.messages + message)
        }
        repository.flush(conversationId)
    }

    private fun startGeneration(conversationId: String, provider: Provider, model: String) {
        stop()
        val assistantId = UUID.randomUUID().toString()
        repository.updateInMemory(conversationId) {
            it.copy(
                messages = it.messages + ChatMessage(
                    id = assistantId,
                    role = Role.ASSISTANT,
                    model = model,
                    streaming = true,
                    createdAt = System.currentTimeMillis(),
                ),
            )
        }
        val conversation = repository.find(conversationId) ?: return
        // The empty placeholder is left out of the history sent to the model.
        val history = conversation.messages.filterNot { it.id == assistantId }
        val params = GenParams(
            systemPrompt = conversation.systemPrompt.ifBlank { settings.value.defaultSystemPrompt },
            temperature = conversation.temperature,
            maxTokens = conversation.maxTokens,
        )
        _sending.value = true
        // Builders collect the full text so far, and each event rewrites the placeholder with the
        // whole content and reasoning, not just the new piece.
        streamJob = viewModelScope.launch {
            val content = StringBuilder()
            val reasoning = StringBuilder()
            var errorText: String? = null
            try {
                llm.stream(provider, model, history, params).collect { event ->
                    when (event) {
                        is StreamEvent.Delta -> {
                            content.append(event.text)
                            updateAssistant(conversationId, assistantId) {
                                it.copy(content = content.toString(), reasoning = reasoning.toString())
                            }
                        }
                        is StreamEvent.Reasoning -> {
                            reasoning.append(event.text)
                            updateAssistant(conversationId, assistantId) {
                                it.copy(content = content.toString(), reasoning = reasoning.toString())
                            }
                        }
                        is StreamEvent.Failure -> errorText = event.message
                        StreamEvent.Completed -> Unit
                    }
                }
            } catch (cancel: CancellationException) {
                updateAssistant(conversationId, assistantId) { it.copy(streaming = false) }
                repository.flush(conversationId)
                // A newer stream started by regenerate or edit keeps its sending flag.
                if (streamJob?.isActive != true) _sending.value = false
                throw cancel
            } catch (t: Throwable) {
                // Any other exception becomes the shown error, using the class name when it has no
                // message.
                errorText = t.message ?: t::class.java.simpleName
            }
            // Reasoning is left as the last delta set it. A null errorText leaves no error on the
            // message.
            updateAssistant(conversationId, assistantId) {
                it.copy(
                    content = content.toString(),
                    streaming = false,
                    error = errorText,
                )
            }
            repository.flush(conversationId)
            _sending.value = false
        }
    }

    /**
     * Leaves the conversation unchanged if the assistant message was removed, for example by
     * deleteMessage while it was streaming.
     */
    private fun updateAssistant(conversationId: String, assistantId: String, transform: (ChatMessage) -> ChatMessage) {
        repository.updateInMemory(conversationId) { c ->
            c.copy(messages = c.messages.map { if (it.id == assistantId) transform(it) else it })
        }
    }

    // --- Conversation-level settings ---

    fun selectModel(providerId: String, model: String) {
        // Stores the choice as the default for new chats and also applies it to the open
        // conversation, if one is open.
        settingsStore.update { it.copy(lastProviderId = providerId, lastModel = model) }
        _currentId.value?.let { id ->
            repository.update(id) { it.copy(providerId = providerId, model = model) }
        }
    }

    fun setConversationTemperature(value: Float) {
        val id = _currentId.value ?: return
        repository.update(id) { it.copy(temperature = value) }
    }

    fun setConversationSystemPrompt(text: String) {
        val id = _currentId.value ?: return
        repository.update(id) { it.copy(systemPrompt = text) }
    }

    // --- Settings ---

    fun updateProvider(updated: Provider) {
        // Replaces the provider by id and leaves the list unchanged if no provider matches.
        settingsStore.update { s ->
            s.copy(providers = s.providers.map { if (it.id == updated.id) updated else it })
        }
    }

    fun addCustomProvider() {
        settingsStore.update { s ->
            val count = s.providers.count { !it.builtin } + 1
            s.copy(providers = s.providers + ProviderCatalog.newCustomProvider(count))
        }
    }

    fun deleteProvider(id: String) {
        settingsStore.update { s ->
            val next = s.copy(providers = s.providers.filterNot { it.id == id })
            // Clears the remembered choice when it pointed at the removed provider. Conversations
            // still naming it fall back through resolveProvider.
            if (next.lastProviderId == id) next.copy(lastProviderId = null, lastModel = null) else next
        }
    }

    /**
     * The request uses this snapshot of the provider, while the result is written into the
     * provider as it reads after loading.
     */
    fun fetchModels(providerId: String) {
        val provider = settings.value.provider(providerId) ?: return
        viewModelScope.launch {
            _fetchingProvider.value = providerId
            runCatching { llm.listModels(provider) }
                .onSuccess { models ->
                    if (models.isEmpty()) {
                        _notice.value = "服务没有返回模型列表"
                    } else {
                        // Duplicates are removed and the names sorted, so ["b", "a", "b"] becomes
                        // ["a", "b"].
                        val sorted = models.distinct().sorted()
                        // Re-read, so edits made while the list was loading stay.
                        settings.value.provider(providerId)?.let { updateProvider(it.copy(models = sorted)) }
                        val lastModel = settings.value.lastModel
                        // Only the model name is checked, not its provider. When it is missing,
                        // selectModel also switches the open conversation to the first fetched
                        // model.
                        if (lastModel == null || lastModel !in sorted) {
                            selectModel(providerId, sorted.first())
                        }
                        _notice.value = "已拉到 ${sorted.size} 个模型"
                    }
                }
                .onFailure { _notice.value = it.message ?: "拉取模型失败" }
            // Reached after both success and failure, so the loading indicator always clears when
            // the request ends normally.
            _fetchingProvider.value = null
        }
    }

    /**
     * Each of these setters replaces one field of the stored settings through
     * settingsStore.update.
     */
    fun setColorMode(mode: ColorMode) = settingsStore.update { it.copy(colorMode = mode) }
    fun setAmoled(enabled: Boolean) = settingsStore.update { it.copy(amoled = enabled) }
    fun setDynamicColor(enabled: Boolean) = settingsStore.update { it.copy(dynamicColor = enabled) }
    fun setSeedColor(color: Long) = settingsStore.update { it.copy(seedColor = color) }
    fun setDefaultSystemPrompt(text: String) = settingsStore.update { it.copy(defaultSystemPrompt = text) }
    fun setDefaultTemperature(value: Float) = settingsStore.update { it.copy(defaultTemperature = value) }
    fun setQuickMessages(messages: List<String>) = settingsStore.update { it.copy(quickMessages = messages) }
}
