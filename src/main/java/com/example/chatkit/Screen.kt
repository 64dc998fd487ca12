package com.example.chatkit

// 轻量导航：用 rememberSaveable 把当前页状态序列化下来，
// 旋转屏幕 / 进程被杀后能原样恢复。ProviderDetail 只保存 providerId 字符串。

internal sealed interface Screen {
    data object Chat : Screen
    data object Settings : Screen
    /**
     * providerId is the only per-screen state kept across restore.
     */
    data class ProviderDetail(val providerId: String) : Screen
}
