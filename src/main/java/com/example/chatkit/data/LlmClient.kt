/*
 * Sends a chat history and generation settings as a streaming request to one of three provider
 * kinds, and turns the server-sent-event reply into StreamEvent values. stream picks a
 * per-provider builder, which shapes the JSON body and headers and passes the request and a small
 * mapper lambda to sseStream. sseStream runs the blocking OkHttp call on the IO dispatcher, splits
 * the body into SSE events and sends each mapped event into a callbackFlow. A single OkHttpClient
 * with no read timeout serves every call, so a stalled stream ends only through collector
 * cancellation. listModels is a separate suspending call that fetches and parses a provider's
 * model list.
 */
package com.example.chatkit.data

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/**
 * 多供应商 LLM 客户端。
 *
 * - 所有流式调用支持协程取消：flow 被收集方取消时，底层 OkHttp Call 立即断开。
 * - 返回 [Flow] 的方法在收集时才发起请求。
 */
class LlmClient {

    /**
     * One client is shared by stream and listModels, so the disabled read timeout also applies to
     * model-list requests.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS) // 流式输出不设读超时，靠取消控制
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()

    private val jsonMedia = "application/json; charset=utf-8".toMediaType()

    fun stream(
        provider: Provider,
        model: String,
        history: List<ChatMessage>,
        params: GenParams
    ): Flow<StreamEvent> {
        // Blank messages are dropped before the cap, so the last 60 non-blank ones are sent; for
        // example, 100 messages with 10 blank become 90, and only the last 60 of those go out.
        val messages = history
            .filter { it.content.isNotBlank() }
            .takeLast(60)
        // Used as an expression without an else branch, so any new ProviderKind must be handled
        // here before the code compiles.
        return when (provider.kind) {
            ProviderKind.OPENAI_COMPAT -> streamOpenAi(provider, model, messages, params)
            ProviderKind.ANTHROPIC -> streamAnthropic(provider, model, messages, params)
            ProviderKind.GEMINI -> streamGemini(provider, model, messages, params)
        }
    }

    // ---- OpenAI 兼容 ----

    private fun streamOpenAi(
        provider: Provider, model: String,
        history: List<ChatMessage>, params: GenParams
    ): Flow<StreamEvent> {
        val messages = JSONArray()
        // The system prompt becomes the first message, with role system, and only when it is
        // non-blank.
        if (params.systemPrompt.isNotBlank()) {
            messages.put(JSONObject().put("role", "system").put("content", params.systemPrompt))
        }
        // Every role other than USER is sent as assistant.
        history.forEach {
            messages.put(
                JSONObject()
                    .put("role", if (it.role == Role.USER) "user" else "assistant")
                    .put("content", it.content)
            )
        }
        val body = JSONObject()
            .put("model", model)
            .put("stream", true)
            .put("messages", messages)
            .put("temperature", params.temperature)
        // When maxTokens is null the field is left out, so the server's default applies.
        params.maxTokens?.let { body.put("max_tokens", it) }

        val request = baseRequest(provider, "/chat/completions")
            .post(body.toString().toRequestBody(jsonMedia))
            .build()

        // The [DONE] payload maps to Completed, and that makes sseStream stop reading.
        return sseStream(request) { _, data ->
            if (data == "[DONE]") {
                listOf(StreamEvent.Completed)
            } else {
                // A payload that is not valid JSON yields no events instead of failing the stream.
                val node = runCatching { JSONObject(data) }.getOrNull()
                    ?: return@sseStream emptyList()
                val errObj = node.optJSONObject("error")
                if (errObj != null) {
                    listOf(StreamEvent.Failure(errObj.optString("message", "")))
                } else {
                    val delta = node.optJSONArray("choices")
                        ?.optJSONObject(0)?.optJSONObject("delta")
                        ?: return@sseStream emptyList()
                    // One delta can yield up to three events, in the order reasoning_content,
                    // reasoning, content; optString returns an empty string for a missing key, so
                    // absent fields add nothing.
                    buildList {
                        delta.optString("reasoning_content").let { if (it.isNotEmpty()) add(StreamEvent.Reasoning(it)) }
                        delta.optString("reasoning").let { if (it.isNotEmpty()) add(StreamEvent.Reasoning(it)) }
                        delta.optString("content").let { if (it.isNotEmpty()) add(StreamEvent.Delta(it)) }
                    }
                }
            }
        }
    }

    // ---- Anthropic ----

    private fun streamAnthropic(
        provider: Provider, model: String,
        history: List<ChatMessage>, params: GenParams
    ): Flow<StreamEvent> {
        val messages = JSONArray()
        history.forEach {
            messages.put(
                JSONObject()
                    .put("role", if (it.role == Role.USER) "user" else "assistant")
                    .put("content", it.content)
            )
        }
        // Unlike the OpenAI path, max_tokens is always sent, falling back to 4096 when
        // params.maxTokens is null.
        val body = JSONObject()
            .put("model", model)
            .put("max_tokens", params.maxTokens ?: 4096)
            .put("stream", true)
            .put("temperature", params.temperature)
            .put("messages", messages)
        // Here the system prompt goes in a top-level system field, not in the messages array.
        if (params.systemPrompt.isNotBlank()) body.put("system", params.systemPrompt)

        val request = baseRequest(provider, "/messages")
            .post(body.toString().toRequestBody(jsonMedia))
            .build()

        return sseStream(request) { event, data ->
            val node = runCatching { JSONObject(data) }.getOrNull()
                ?: return@sseStream emptyList()
            // A name from an event: line takes precedence; the JSON type field is used only when
            // no event line came before the data.
            val type = event ?: node.optString("type")
            when (type) {
                "content_block_delta" -> {
                    val delta = node.optJSONObject("delta")
                        ?: return@sseStream emptyList()
                    // A thinking_delta yields a Reasoning event even when its text is empty,
                    // whereas empty text deltas yield nothing.
                    if (delta.optString("type") == "thinking_delta") {
                        listOf(StreamEvent.Reasoning(delta.optString("thinking")))
                    } else {
                        delta.optString("text").let {
                            if (it.isEmpty()) emptyList() else listOf(StreamEvent.Delta(it))
                        }
                    }
                }
                "message_stop" -> listOf(StreamEvent.Completed)
                "error" -> listOf(
                    StreamEvent.Failure(
                        node.optJSONObject("error")?.optString("message") ?: ""
                    )
                )
                else -> emptyList()
            }
        }
    }

    // ---- Gemini ----

    private fun streamGemini(
        provider: Provider, model: String,
        history: List<ChatMessage>, params: GenParams
    ): Flow<StreamEvent> {
        val contents = JSONArray()
        history.forEach {
            contents.put(
                JSONObject()
                    .put("role", if (it.role == Role.USER) "user" else "model")
                    .put("parts", JSONArray().put(JSONObject().put("text", it.content)))
            )
        }
        val config = JSONObject().put("temperature", params.temperature)
        params.maxTokens?.let { config.put("maxOutputTokens", it) }
        val body = JSONObject().put("contents", contents).put("generationConfig", config)
        if (params.systemPrompt.isNotBlank()) {
            body.put(
                "systemInstruction",
                JSONObject().put("parts", JSONArray().put(JSONObject().put("text", params.systemPrompt)))
            )
        }
        // The API key travels as a query parameter in the URL rather than a header.
        val url = provider.baseUrl.trimEnd(*charArrayOf()) +
            "/models/$model:streamGenerateContent?alt=sse&key=${provider.apiKey.trim()}"
        // baseRequest is not used here, so no Accept or Content-Type header is set, and custom
        // headers are appended with addHeader.
        val request = Request.Builder()
            .url(url)
            .post(body.toString().toRequestBody(jsonMedia))
            .apply { provider.customHeaders.forEach { (k, v) -> addHeader(k, v) } }
            .build()

        // This mapper never yields Completed, so a Gemini stream finishes through sseStream's
        // fallback when the body ends.
        return sseStream(request) { _, data ->
            val node = runCatching { JSONObject(data) }.getOrNull()
                ?: return@sseStream emptyList()
            val errObj = node.optJSONObject("error")
            if (errObj != null) {
                listOf(StreamEvent.Failure(errObj.optString("message", "")))
            } else {
                val parts = node.optJSONArray("candidates")
                    ?.optJSONObject(0)?.optJSONObject("content")
                    ?.optJSONArray("parts")
                    ?: return@sseStream emptyList()
                buildList {
                    // Each part with non-empty text becomes one event, which is Reasoning when the
                    // part's thought flag is true and Delta otherwise.
                    for (i in 0 until parts.length()) {
                        val p = parts.optJSONObject(i) ?: continue
                        val text = p.optString("text")
                        if (text.isNotEmpty()) {
                            add(
                                if (p.optBoolean("thought"))
                                    StreamEvent.Reasoning(text)
                                else
                                    StreamEvent.Delta(text)
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * The builder is returned unbuilt so the caller can attach the POST body.
     */
    private fun baseRequest(provider: Provider, path: String): Request.Builder {
        val builder = Request.Builder()
            .url(provider.baseUrl.trimEnd(*charArrayOf()) + path)
            .header("Accept", "text/event-stream")
            .header("Content-Type", "application/json")
        val key = provider.apiKey.trim()
        when (provider.kind) {
            ProviderKind.OPENAI_COMPAT -> {
                // The Authorization header is left out when the trimmed key is empty.
                if (key.isNotEmpty()) builder.header("Authorization", "Bearer $key")
            }
            ProviderKind.ANTHROPIC -> {
                builder.header("x-api-key", key).header("anthropic-version", "")
            }
            ProviderKind.GEMINI -> Unit
        }
        // Custom headers are applied last with header(), which replaces values, so a same-named
        // entry overrides Accept, Content-Type or the auth headers set above.
        provider.customHeaders.forEach { (k, v) -> builder.header(k, v) }
        return builder
    }

    /**
     * 通用 SSE 读取：在 IO 线程读取流、通过 mapper 解析事件并逐条发出。
     * 采用 [callbackFlow]，收集方取消时关闭 Call。
     */
    private fun sseStream(
        request: Request,
        mapper: (event: String?, data: String) -> List<StreamEvent>
    ): Flow<StreamEvent> = callbackFlow {
        // The call is created outside the reader coroutine so that awaitClose can cancel it from
        // the collector's side.
        val call = client.newCall(request)
        // terminated records that a final Completed or Failure was already sent, so the fallback
        // Completed is not sent after it.
        var terminated = false

        val job = launch(Dispatchers.IO) {
            try {
                call.execute().use { response ->
                    if (!response.isSuccessful) {
                        // send is wrapped because the channel may already be closed if the
                        // collector was cancelled.
                        runCatching { send(StreamEvent.Failure(describeError(response))) }
                        terminated = true
                        return@use
                    }
                    val source = response.body!!.source()
                    val dataBuffer = StringBuilder()
                    var eventName: String? = null
                    // isActive is checked only between lines; a read blocked inside readUtf8Line
                    // is ended by call.cancel in awaitClose.
                    loop@ while (isActive) {
                        val line = source.readUtf8Line() ?: break
                        when {
                            // A blank line ends an SSE event, so the buffered data and event name
                            // are dispatched and then reset.
                            line.isEmpty() -> {
                                if (dataBuffer.isNotEmpty()) {
                                    val events = mapper(eventName, dataBuffer.toString())
                                    dataBuffer.setLength(0)
                                    eventName = null
                                    for (e in events) {
                                        runCatching { send(e) }
                                    }
                                    // Reading stops after Completed, and leaving use closes the
                                    // response.
                                    if (events.any { it is StreamEvent.Completed }) {
                                        terminated = true
                                        break@loop
                                    }
                                }
                            }
                            // Other lines, such as id:, retry: or comment lines starting with a
                            // colon, fall through and are ignored.
                            line.startsWith("event:") -> eventName = line.removePrefix("event:").trim()
                            line.startsWith("data:") -> {
                                // Consecutive data lines are joined with no separator; for
                                // example, data: {"a" followed by data: :1} becomes {"a":1}.
                                dataBuffer.append(line.removePrefix("data:").trim())
                            }
                        }
                    }
                }
            } catch (t: Throwable) {
                // 仅当 flow 仍在收集方激活时才回传错误（协程取消不应视为错误）
                if (isActive) {
                    // The message comes from the exception text, or from its class name when the
                    // text is blank.
                    runCatching { send(StreamEvent.Failure(readableMessage(t))) }
                    terminated = true
                }
            }
            // 流正常结束但未收到结束事件时补发完成
            if (!terminated) runCatching { send(StreamEvent.Completed) }
            // Closing the channel completes the flow for the collector, which lets awaitClose run.
            runCatching { close() }
        }

        // Suspends until the channel is closed, either by the reader above or by collector
        // cancellation, and then tears down both the call and the reader job.
        awaitClose {
            call.cancel() // 收集方取消 → 立即断开连接
            job.cancel()
        }
    }

    /**
     * Reads the error body itself, so the caller must not read it first.
     */
    private fun describeError(response: Response): String {
        val raw = runCatching { response.body!!.string() }.getOrNull().orEmpty()
        val detail = runCatching {
            val json = JSONObject(raw)
            val errObj = json.optJSONObject("error")
            // The first non-blank of error.message, message and msg wins; for example,
            // {"error":{"message":""},"msg":"quota"} gives quota, and the raw body is used when
            // parsing fails or none is found.
            errObj?.optString("message")?.takeIf { it.isNotBlank() }
                ?: json.optString("message").takeIf { it.isNotBlank() }
                ?: json.optString("msg").takeIf { it.isNotBlank() }
        }.getOrNull() ?: raw
        // The detail is capped at 400 characters before trimming.
        val trimmed = detail.replace("".toRegex(), " ").take(400).trim()
        return "HTTP ${response.code}" + "" + if (trimmed.isNotBlank()) trimmed else ""
    }

    private fun readableMessage(t: Throwable): String =
        t.message?.takeIf { it.isNotBlank() } ?: t.javaClass.simpleName

    /** 拉取可用模型列表。 */
    suspend fun listModels(provider: Provider): List<String> = withContext(Dispatchers.IO) {
        val url = provider.baseUrl.trimEnd(*charArrayOf())
        val key = provider.apiKey.trim()
        // Only the OpenAI-compatible request carries custom headers; the Gemini request sends its
        // key in the query string.
        val request = when (provider.kind) {
            ProviderKind.OPENAI_COMPAT -> Request.Builder()
                .url("$url/models")
                .header("Authorization", "Bearer $key")
                .apply { provider.customHeaders.forEach { (k, v) -> addHeader(k, v) } }
                .get().build()
            ProviderKind.ANTHROPIC -> Request.Builder()
                .url("$url/models?limit=100")
                .header("x-api-key", key)
                .header("anthropic-version", "")
                .get().build()
            ProviderKind.GEMINI -> Request.Builder()
                .url("$url/models?key=$key&pageSize=200")
                .get().build()
        }
        // execute blocks, and this is acceptable only because the surrounding withContext runs on
        // the IO dispatcher.
        val response = client.newCall(request).execute()
        val text = response.use {
            // describeError reads the body itself, so it runs before the body is read here.
            if (!it.isSuccessful) error(describeError(it))
            it.body!!.string()
        }
        // A non-JSON body makes JSONObject throw, and the exception propagates to the caller of
        // listModels.
        val root = JSONObject(text)
        when (provider.kind) {
            ProviderKind.OPENAI_COMPAT, ProviderKind.ANTHROPIC -> {
                // A missing data array yields an empty list rather than an error.
                val arr = root.optJSONArray("data") ?: JSONArray()
                buildList {
                    for (i in 0 until arr.length()) {
                        arr.optJSONObject(i)?.optString("")
                            ?.takeIf { id -> id.isNotBlank() }
                            ?.let { add(it) }
                    }
                }
            }
            ProviderKind.GEMINI -> {
                val arr = root.optJSONArray("models") ?: JSONArray()
                buildList {
                    for (i in 0 until arr.length()) {
                        // Gemini names such as models/x are reduced to x, and blank results are
                        // skipped.
                        arr.optJSONObject(i)?.optString("name")
                            ?.removePrefix("models/")
                            ?.takeIf { id -> id.isNotBlank() }
                            ?.let { add(it) }
                    }
                }
            }
        }
    }
}
