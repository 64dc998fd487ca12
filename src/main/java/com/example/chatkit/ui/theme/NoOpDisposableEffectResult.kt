/*
 * DisposableEffect result with an empty dispose, for effects that have nothing to undo.
 */
package com.example.chatkit.ui.theme

import androidx.compose.runtime.DisposableEffectResult

internal class NoOpDisposableEffectResult : DisposableEffectResult {
    override fun dispose() {}
}
