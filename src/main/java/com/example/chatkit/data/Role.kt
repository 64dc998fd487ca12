/*
 * Serializable set of three roles: USER, ASSISTANT and SYSTEM.
 */
package com.example.chatkit.data

import kotlinx.serialization.Serializable

@Serializable
enum class Role { USER, ASSISTANT, SYSTEM }
