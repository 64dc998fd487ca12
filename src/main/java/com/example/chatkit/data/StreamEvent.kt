/*
 * Events of a streamed reply: text chunks, reasoning chunks, a failure message or the end marker.
 */
package com.example.chatkit.data

/** [LlmClient] 流式输出的事件。 */
sealed interface StreamEvent {
    data class Delta(val text: String) : StreamEvent
    data class Reasoning(val text: String) : StreamEvent
    data class Failure(val message: String) : StreamEvent
    data object Completed : StreamEvent
}
