/*
 * Renders the settings screen as a scrolling list of card groups. Each group reads the settings
 * flow from the view model and writes every change straight back through the matching setter.
 * Settings are collected once at the top, so a toggle, slider move or keystroke updates the view
 * model and the screen recomposes from the value it emits. Provider rows pass navigation to the
 * caller through onEditProvider. Clearing chats goes through a confirmation dialog whose
 * visibility is kept in local remembered state.
 */
package com.example.chatkit.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Cloud
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.example.chatkit.ChatViewModel
import com.example.chatkit.data.ColorMode
import com.example.chatkit.data.ProviderKind
import com.example.chatkit.ui.components.CardGroup
import com.example.chatkit.ui.components.CardGroupValue
import com.example.chatkit.ui.components.switchItem
import com.example.chatkit.ui.theme.seedColors

import java.util.Locale

/**
 * The view model is both the source and the sink for every setting shown here. onBack and
 * onEditProvider are only invoked, so the host decides what the back arrow and a provider tap
 * actually do.
 */
@Composable
fun SettingsPage(
    vm: ChatViewModel,
    onBack: () -> Unit,
    onEditProvider: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Collection pauses while the lifecycle is below STARTED. Every row below reads this delegated
    // value, so any emitted change recomposes the rows that depend on it.
    val settings by vm.settings.collectAsStateWithLifecycle()
    // Uses remember rather than rememberSaveable, so an open dialog survives recomposition but is
    // closed again after a configuration change.
    var showClearDialog by remember { mutableStateOf(false) }
    val bg = MaterialTheme.colorScheme.background

    Scaffold(
        modifier = modifier,
        topBar = {
            TopAppBar(
                title = { Text("设置") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.Outlined.ArrowBack, contentDescription = "返回")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.surfaceContainer),
            )
        },
        containerColor = bg,
    ) { innerPadding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            item {
                CardGroup(
                    header = { Text("外观") },
                ) {
                    // Builds one row per enum entry and shows a checkmark only on the entry equal
                    // to the stored mode. The when below is exhaustive over the entries, so adding
                    // a ColorMode entry will not compile until it gets a label here.
                    for (mode in ColorMode.entries) {
                        item(
                            onClick = { vm.setColorMode(mode) },
                            headline = {
                                Text(
                                    when (mode) {
                                        ColorMode.SYSTEM -> "跟随系统"
                                        ColorMode.LIGHT -> "浅色"
                                        ColorMode.DARK -> "深色"
                                    }
                                )
                            },
                            trailing = {
                                if (settings.colorMode == mode) Icon(Icons.Outlined.Check, contentDescription = null, modifier = Modifier.size(18.dp))
                            },
                        )
                    }
                    // Both switches take their checked state from settings, not from local state,
                    // so a switch flips only after the view model emits the new value.
                    switchItem(
                        checked = settings.dynamicColor,
                        onValueChange = vm::setDynamicColor,
                        headline = { Text("动态取色") },
                        supporting = { Text("用系统壁纸色生成配色（仅 Android 12+）") },
                    )
                    switchItem(
                        checked = settings.amoled,
                        onValueChange = vm::setAmoled,
                        headline = { Text("AMOLED 黑") },
                        supporting = { Text("深色模式下用纯黑背景，省电") },
                    )
                    formItem(
                        headline = { Text("主色（未启用动态取色时生效）") },
                        field = {
                            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                                // The name of each pair is used only as the content description of
                                // the check icon, so only the selected swatch carries a
                                // description.
                                for ((name, color) in seedColors) {
                                    Box(
                                        modifier = Modifier
                                            .size(32.dp)
                                            .background(Color(color), CircleShape)
                                            .clickable { vm.setSeedColor(color) },
                                    ) {
                                        // The selected swatch is found by comparing the stored
                                        // seed color value with each entry's color value.
                                        if (settings.seedColor == color) {
                                            Icon(Icons.Outlined.Check, contentDescription = name, tint = Color.White, modifier = Modifier.align(Alignment.Center).size(16.dp))
                                        }
                                    }
                                }
                            }
                        },
                    )
                }
            }

            item {
                CardGroup(header = { Text("模型接入") }) {
                    // Each row hands its provider id to onEditProvider and does not edit anything
                    // itself.
                    for (p in settings.providers) {
                        item(
                            onClick = { onEditProvider(p.id) },
                            headline = { Text(p.name) },
                            supporting = {
                                Text(
                                    when {
                                        // Branch order matters here. A GEMINI provider with a
                                        // blank key drops the model count. Any other blank key
                                        // still shows it, so three models read as "未填 API Key · 3
                                        // 个模型". A provider with a key shows the count and its base
                                        // URL. isBlank also treats a key made only of whitespace
                                        // as missing.
                                        p.kind == ProviderKind.GEMINI && p.apiKey.isBlank() -> "未填 API Key"
                                        p.apiKey.isBlank() -> "未填 API Key · ${p.models.size} 个模型"
                                        else -> "${p.models.size} 个模型 · ${p.baseUrl}"
                                    }
                                )
                            },
                            leading = { Icon(Icons.Outlined.Cloud, contentDescription = null) },
                            trailing = { Icon(Icons.Outlined.ChevronRight, contentDescription = null) },
                        )
                    }
                    // Adding only calls the view model and opens no editor. The new row appears
                    // once settings.providers emits the updated list.
                    item(
                        onClick = { vm.addCustomProvider() },
                        headline = { Text("添加自定义供应商") },
                        supporting = { Text("OpenAI 兼容接口") },
                    )
                }
            }

            item {
                // Unlike the prompt and temperature fields, the quick-message field keeps its own
                // text state. That state is remembered without a key, so it is seeded once and
                // later outside changes to settings.quickMessages do not refresh what the field
                // shows.
                CardGroup(header = { Text("默认值") }) {
                    // The text field is bound straight to settings, so each keystroke round-trips
                    // through setDefaultSystemPrompt before the field shows it. Its height grows
                    // between two and six lines.
                    formItem(
                        headline = { Text("默认系统提示词") },
                        supporting = { Text("新助手会继承这条提示词") },
                        field = {
                            OutlinedTextField(
                                value = settings.defaultSystemPrompt,
                                onValueChange = vm::setDefaultSystemPrompt,
                                modifier = Modifier.fillMaxWidth(),
                                maxLines = 6,
                                minLines = 2,
                            )
                        },
                    )
                    // steps = 14 means 14 stops between the ends, 16 positions in all, splitting
                    // the range 0 to 1.5 into 15 intervals of 0.1. The label uses Locale.US with
                    // one decimal, so a value of 0.7 always shows as "0.7" and never with a comma.
                    formItem(
                        headline = { Text("默认 Temperature") },
                        trailing = {
                            CardGroupValue(String.format(Locale.US, "%.1f", settings.defaultTemperature))
                        },
                        field = {
                            Slider(
                                value = settings.defaultTemperature,
                                onValueChange = vm::setDefaultTemperature,
                                valueRange = 0f..1.5f,
                                steps = 14,
                            )
                        },
                    )
                    // The field keeps the text as typed and starts from the saved list joined
                    // with full-width commas. Both full-width and ASCII commas split entries, each
                    // entry is trimmed, and empty ones are dropped, so "a, ,b" saves two messages.
                    formItem(
                        headline = { Text("快捷消息") },
                        supporting = { Text("中文逗号分隔") },
                        field = {
                            var quickText by remember { mutableStateOf(settings.quickMessages.joinToString("，")) }
                            OutlinedTextField(
                                value = quickText,
                                onValueChange = { raw ->
                                    quickText = raw
                                    vm.setQuickMessages(
                                        raw.split('，', ',')
                                            .map { it.trim() }
                                            .filter { it.isNotEmpty() }
                                    )
                                },
                                modifier = Modifier.fillMaxWidth(),
                            )
                        },
                    )
                }
            }

            item {
                CardGroup(header = { Text("数据") }) {
                    // Tapping this row only raises the dialog flag. Deletion happens solely in the
                    // dialog's confirm button.
                    item(
                        onClick = { showClearDialog = true },
                        headline = { Text("清空所有聊天记录") },
                        supporting = { Text("删除全部会话，不可恢复") },
                    )
                }
            }

            // A static centered footer that reads no settings.
            item {
                Text(
                    "ChatKit · Material 3 Expressive",
                    modifier = Modifier.fillMaxWidth(),
                    style = MaterialTheme.typography.bodySmall,
                    textAlign = TextAlign.Center,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }

    // The dialog sits outside the Scaffold and is shown only while the flag is set. Confirm calls
    // clearAllChats before hiding the dialog. Cancel, a back press or a tap outside only clears
    // the flag and deletes nothing.
    if (showClearDialog) {
        AlertDialog(
            onDismissRequest = { showClearDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    vm.clearAllChats()
                    showClearDialog = false
                }) { Text("清空") }
            },
            dismissButton = {
                TextButton(onClick = { showClearDialog = false }) { Text("取消") }
            },
            title = { Text("清空所有聊天记录？") },
            text = { Text("此操作不可恢复。") },
        )
    }
}
