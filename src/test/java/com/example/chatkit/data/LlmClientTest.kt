/*
 * Drives LlmClient against a local MockWebServer for three provider kinds. It feeds canned
 * server-sent-event bodies and checks both the StreamEvent list the flow emits and the request the
 * client sent. The stream helper enqueues one response, collects the whole flow, then takes the
 * recorded request, so each call pairs with exactly one request. A last test covers an HTTP error
 * and the Gemini model listing.
 */
package com.example.chatkit.data

import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class LlmClientTest {
    /**
     * Started as the instance is built and shut down after each test.
     */
    private val server = MockWebServer().apply { start() }
    /**
     * The three turns go user, assistant, user, so the message counts asserted below follow from
     * this list plus wherever each kind puts the system prompt.
     */
    private val history = listOf(
        ChatMessage("1", Role.USER, "你好"),
        ChatMessage("2", Role.ASSISTANT, "在的"),
        ChatMessage("3", Role.USER, "讲个笑话"),
    )
    private val params = GenParams(systemPrompt = "be brief", temperature = 0.3f)

    @After
    fun tearDown() = server.shutdown()

    /**
     * The base URL ends in /v1 with no trailing slash, so each expected path below begins with
     * /v1.
     */
    private fun provider(kind: ProviderKind) =
        Provider("p", "P", kind, server.url("/v1").toString().trimEnd('/'), apiKey = "sk-1")

    /**
     * runBlocking collects until the flow ends, so every event, including the final Completed, is
     * in the list before the request is read.
     */
    private fun stream(kind: ProviderKind, sse: String): Pair<List<StreamEvent>, RecordedRequest> {
        server.enqueue(MockResponse().setHeader("Content-Type", "text/event-stream").setBody(sse))
        val events = runBlocking { LlmClient().stream(provider(kind), "m1", history, params).toList() }
        return events to server.takeRequest()
    }

    @Test
    fun openAiCompatibleStreamsContentAndReasoning() {
        // reasoning_content maps to Reasoning, content maps to Delta, and the [DONE] line maps to
        // Completed.
        val (events, request) = stream(
            ProviderKind.OPENAI_COMPAT,
            "data: {\"choices\":[{\"delta\":{\"reasoning_content\":\"想\"}}]}\n\n" +
                "data: {\"choices\":[{\"delta\":{\"content\":\"Hel\"}}]}\n\n" +
                "data: {\"choices\":[{\"delta\":{\"content\":\"lo\"}}]}\n\n" +
                "data: [DONE]\n\n",
        )
        assertEquals(
            listOf(StreamEvent.Reasoning("想"), StreamEvent.Delta("Hel"), StreamEvent.Delta("lo"), StreamEvent.Completed),
            events,
        )
        assertEquals("/v1/chat/completions", request.path)
        assertEquals("Bearer sk-1", request.getHeader("Authorization"))
        val body = JSONObject(request.body.readUtf8())
        assertEquals("m1", body.getString("model"))
        assertEquals(0.3, body.getDouble("temperature"), 1e-6)
        val messages = body.getJSONArray("messages")
        // The OpenAI-compatible body puts the system prompt first as a message, so 3 turns plus 1
        // gives 4, and index 2 is the assistant turn.
        assertEquals(4, messages.length())
        assertEquals("system", messages.getJSONObject(0).getString("role"))
        assertEquals("be brief", messages.getJSONObject(0).getString("content"))
        assertEquals("assistant", messages.getJSONObject(2).getString("role"))
        assertEquals("讲个笑话", messages.getJSONObject(3).getString("content"))
    }

    @Test
    fun anthropicStreamsTextAndThinking() {
        // thinking_delta maps to Reasoning, text_delta maps to Delta, and message_stop ends the
        // stream.
        val (events, request) = stream(
            ProviderKind.ANTHROPIC,
            "event: content_block_delta\ndata: {\"delta\":{\"type\":\"thinking_delta\",\"thinking\":\"嗯\"}}\n\n" +
                "event: content_block_delta\ndata: {\"delta\":{\"type\":\"text_delta\",\"text\":\"Hi\"}}\n\n" +
                "event: message_stop\ndata: {\"type\":\"message_stop\"}\n\n",
        )
        assertEquals(listOf(StreamEvent.Reasoning("嗯"), StreamEvent.Delta("Hi"), StreamEvent.Completed), events)
        assertEquals("/v1/messages", request.path)
        assertEquals("sk-1", request.getHeader("x-api-key"))
        val body = JSONObject(request.body.readUtf8())
        // Anthropic carries the system prompt as a top-level field, so the messages stay at the 3
        // history turns.
        assertEquals("be brief", body.getString("system"))
        assertEquals(0.3, body.getDouble("temperature"), 1e-6)
        assertEquals(3, body.getJSONArray("messages").length())
        assertEquals("user", body.getJSONArray("messages").getJSONObject(0).getString("role"))
    }

    @Test
    fun geminiStreamsTextAndThoughtParts() {
        val (events, request) = stream(
            ProviderKind.GEMINI,
            "data: {\"candidates\":[{\"content\":{\"parts\":[{\"text\":\"思\",\"thought\":true},{\"text\":\"答\"}]}}]}\n\n",
        )
        // No end event in Gemini's stream: the end of the body completes it.
        assertEquals(listOf(StreamEvent.Reasoning("思"), StreamEvent.Delta("答"), StreamEvent.Completed), events)
        // Gemini puts the model in the path and the key in the query string instead of a header.
        assertEquals("/v1/models/m1:streamGenerateContent?alt=sse&key=sk-1", request.path)
        val body = JSONObject(request.body.readUtf8())
        assertEquals("be brief", body.getJSONObject("systemInstruction").getJSONArray("parts").getJSONObject(0).getString("text"))
        assertEquals(0.3, body.getJSONObject("generationConfig").getDouble("temperature"), 1e-6)
        val contents = body.getJSONArray("contents")
        assertEquals(3, contents.length())
        // The assistant turn is sent with Gemini's role name "model".
        assertEquals("model", contents.getJSONObject(1).getString("role"))
    }

    @Test
    fun httpErrorBecomesFailureAndGeminiModelsLoseTheirPrefix() {
        // A 401 must give a single Failure whose message starts with the status, and no Completed
        // after it.
        server.enqueue(MockResponse().setResponseCode(401).setBody("{\"error\":{\"message\":\"bad key\"}}"))
        val events = runBlocking { LlmClient().stream(provider(ProviderKind.OPENAI_COMPAT), "m1", history, params).toList() }
        assertEquals(1, events.size)
        assertTrue((events[0] as StreamEvent.Failure).message.startsWith("HTTP 401"))

        server.enqueue(MockResponse().setBody("{\"models\":[{\"name\":\"models/gemini-a\"},{\"name\":\"models/gemini-b\"}]}"))
        // Takes the failed stream's request off the queue, so the next takeRequest returns the
        // model-listing request.
        server.takeRequest()
        val models = runBlocking { LlmClient().listModels(provider(ProviderKind.GEMINI)) }
        assertEquals(listOf("gemini-a", "gemini-b"), models)
        // The listing sends the key and a page size of 200 as query parameters.
        assertEquals("/v1/models?key=sk-1&pageSize=200", server.takeRequest().path)
    }
}
