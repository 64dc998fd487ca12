package com.example.chatkit.ui.components

import androidx.compose.runtime.Composable

/**
 * Top-level so every caller shares one lambda that renders nothing.
 */
internal val emptyCardGroupContent: @Composable () -> Unit = @Composable {
}
