/*
 * DisposableEffect result that holds the status and navigation bar light-appearance flags captured
 * before the theme overwrote them.
 */
package com.example.chatkit.ui.theme

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsControllerCompat

internal class RestoreInsetsAppearance(
    private val controller: WindowInsetsControllerCompat,
    private val previousStatusBars: Boolean,
    private val previousNavBars: Boolean
) : DisposableEffectResult {
    /**
     * Writes both saved flags back when the effect is disposed.
     */
    override fun dispose() {
        controller.isAppearanceLightStatusBars = previousStatusBars
        controller.isAppearanceLightNavigationBars = previousNavBars
    }
}
