/*
 * Defines one serializable chat message; every field except id and role has a default, so decoding
 * can omit them.
 */
package com.example.chatkit.data

import kotlinx.serialization.Serializable

@Serializable
data class ChatMessage(
    val id: String,
    val role: Role,
    val content: String = "",
    val reasoning: String = "",
    val model: String = "",
    val createdAt: Long = 0L,
    val error: String? = null,
    val streaming: Boolean = false,
)
