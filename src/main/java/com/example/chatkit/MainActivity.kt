package com.example.chatkit

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import com.example.chatkit.ui.chat.ChatScreen
import com.example.chatkit.ui.settings.ProviderEditorPage
import com.example.chatkit.ui.settings.SettingsPage

/**
 * Each Screen saves as a distinct string, so restore can tell them apart; any unrecognised string
 * restores as Chat.
 */
private val ScreenSaver: Saver<Screen, String> = Saver(
    save = { screen ->
        when (screen) {
            Screen.Chat -> "chat"
            Screen.Settings -> "settings"
            is Screen.ProviderDetail -> "provider:${screen.providerId}"
        }
    },
    restore = { encoded ->
        when {
            encoded == "settings" -> Screen.Settings
            // Only the leading prefix is stripped, so "provider:a:b" restores id "a:b".
            encoded.startsWith("provider:") -> Screen.ProviderDetail(encoded.removePrefix("provider:"))
            else -> Screen.Chat
        }
    },
)

@Composable
fun ChatKitApp(vm: ChatViewModel) {
    var screen by rememberSaveable(stateSaver = ScreenSaver) { mutableStateOf<Screen>(Screen.Chat) }

    // Disabled on Chat, so back there goes to the system instead of being consumed.
    BackHandler(enabled = screen != Screen.Chat) {
        // Back goes one level up: ProviderDetail to Settings, Settings to Chat.
        screen = when (screen) {
            is Screen.ProviderDetail -> Screen.Settings
            else -> Screen.Chat
        }
    }

    // Binding to a val lets the smart cast reach providerId.
    when (val current = screen) {
        Screen.Chat -> ChatScreen(vm = vm, onOpenSettings = { screen = Screen.Settings })
        Screen.Settings -> SettingsPage(
            vm = vm,
            onBack = { screen = Screen.Chat },
            onOpenProvider = { screen = Screen.ProviderDetail(it) },
        )
        is Screen.ProviderDetail -> ProviderEditorPage(
            vm = vm,
            providerId = current.providerId,
            onBack = { screen = Screen.Settings },
        )
    }
}
