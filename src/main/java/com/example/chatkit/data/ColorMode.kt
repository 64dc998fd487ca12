package com.example.chatkit.data

import kotlinx.serialization.Serializable

/** 跟随系统 / 总是浅色 / 总是深色。 */
@Serializable
enum class ColorMode { SYSTEM, LIGHT, DARK }
