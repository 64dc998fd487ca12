package com.example.chatkit.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * One shared lambda; contentDescription labels the copy-code icon for screen readers.
 */
internal val copyCodeIcon: @Composable () -> Unit = @Composable {
    Icon(
        imageVector = Icons.Outlined.ContentCopy,
        contentDescription = "复制代码"
    )
}
