/*
 * Runs a single-activity Compose UI that switches between chat, settings and a provider editor by
 * holding one Screen value. MainActivity gets a ChatViewModel scoped to the activity, collects its
 * settings and notice flows, and wraps ChatKitApp in the theme with a snackbar on top. ChatKitApp
 * keeps the current screen in rememberSaveable through ScreenSaver, so it survives rotation and
 * process death as a plain string. Pages change the screen only through the callbacks passed to
 * them, and back steps from ProviderDetail to Settings to Chat.
 */
package com.example.chatkit

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.chatkit.ui.chat.ChatScreen
import com.example.chatkit.ui.settings.ProviderEditorPage
import com.example.chatkit.ui.settings.SettingsPage
import com.example.chatkit.ui.theme.ChatKitTheme

/**
 * Turns each Screen into a string for the saved state; ProviderDetail("abc") saves as
 * "provider:abc" and restores as ProviderDetail("abc").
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
            // Any other string, including "chat", falls back to Chat.
            encoded == "settings" -> Screen.Settings
            encoded.startsWith("provider:") -> Screen.ProviderDetail(encoded.removePrefix("provider:"))
            else -> Screen.Chat
        }
    },
)

@Composable
fun ChatKitApp(vm: ChatViewModel) {
    var screen by rememberSaveable(stateSaver = ScreenSaver) { mutableStateOf<Screen>(Screen.Chat) }

    // Turned off on Chat so the system's own back behaviour applies there; elsewhere back goes up
    // one level.
    BackHandler(enabled = screen != Screen.Chat) {
        screen = when (screen) {
            is Screen.ProviderDetail -> Screen.Settings
            else -> Screen.Chat
        }
    }

    // Binding screen to current lets the smart cast to ProviderDetail read providerId.
    when (val current = screen) {
        Screen.Chat -> ChatScreen(vm = vm, onOpenSettings = { screen = Screen.Settings })
        Screen.Settings -> SettingsPage(
            vm = vm,
            onBack = { screen = Screen.Chat },
            onEditProvider = { screen = Screen.ProviderDetail(it) },
        )
        is Screen.ProviderDetail -> ProviderEditorPage(
            vm = vm,
            providerId = current.providerId,
            onBack = { screen = Screen.Settings },
        )
    }
}

class MainActivity : ComponentActivity() {
    /**
     * viewModels() keeps this instance across rotation, and every page gets the same one through
     * ChatKitApp.
     */
    private val vm: ChatViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            val settings by vm.settings.collectAsStateWithLifecycle()
            val notice by vm.notice.collectAsStateWithLifecycle()
            val snackbar = remember { SnackbarHostState() }
            // Shown over whichever page is open, then cleared so it shows only once.
            LaunchedEffect(notice) {
                notice?.let {
                    snackbar.showSnackbar(it)
                    // Runs once showSnackbar returns after the snackbar is dismissed; a new notice
                    // restarts the effect and cancels this call first.
                    vm.dismissNotice()
                }
            }
            ChatKitTheme(
                colorMode = settings.colorMode,
                amoled = settings.amoled,
                dynamicColor = settings.dynamicColor,
                seedColor = settings.seedColor,
            ) {
                Box(Modifier.fillMaxSize()) {
                    ChatKitApp(vm)
                    // Placed after ChatKitApp so it draws on top, with padding that keeps it above
                    // the navigation bar and keyboard.
                    SnackbarHost(snackbar, Modifier.align(Alignment.BottomCenter).navigationBarsPadding().imePadding())
                }
            }
        }
    }
}
