/*
 * Renders an editing screen for one provider entry found by id in the view model's settings state,
 * grouped into cards for basic fields, interface kind, models and advanced options. Every edit is
 * written back at once by passing a modified copy of the provider to vm.updateProvider, and the
 * screen redraws from the updated settings flow. The models and headers fields keep their own
 * local text so typing is not disturbed by the parsing applied before each write. The top bar can
 * request a model fetch, and the last card can delete the entry and leave the page.
 */
package com.example.chatkit.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.example.chatkit.ChatViewModel
import com.example.chatkit.data.ProviderKind
import com.example.chatkit.ui.components.CardGroup
import com.example.chatkit.ui.components.CardGroupValue
import com.example.chatkit.ui.components.switchItem

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProviderEditorPage(
    vm: ChatViewModel,
    providerId: String,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Both flows are collected with lifecycle awareness, so collection pauses while the screen is
    // not at least started; every change to the settings recomposes the whole page.
    val cfg by vm.settings.collectAsStateWithLifecycle()
    val fetching by vm.fetchingProvider.collectAsStateWithLifecycle()
    // The provider is looked up again on every recomposition, so it is null whenever no entry has
    // this id, for example right after deletion.
    val provider = cfg.providers.firstOrNull { it.id == providerId }

    // Only one fetch can run at a time from here: the refresh button stays disabled while
    // fetchingProvider holds a non-null value.
    Scaffold(
        modifier = modifier,
        topBar = {
            TopAppBar(
                title = { Text(provider?.name ?: "") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.Outlined.ArrowBack, "返回") }
                },
                actions = {
                    IconButton(
                        onClick = { vm.fetchModels(providerId) },
                        enabled = fetching == null,
                    ) {
                        Icon(
                            Icons.Outlined.Refresh,
                            "拉取模型列表",
                            tint = MaterialTheme.colorScheme.primary,
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.surfaceContainer,
                ),
            )
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { pad ->
        if (provider == null) {
            Column(Modifier.fillMaxSize().padding(pad)) {
                Text("", Modifier.padding(24.dp))
            }
            // Returning early skips the remembered state and the list below, so nothing after this
            // point ever sees a null provider.
            return@Scaffold
        }
        // revealKey is not keyed, so it survives a change of providerId, while the two text
        // buffers below are reset for a different provider.
        var revealKey by remember { mutableStateOf(false) }
        // The buffer is keyed on provider.id only, so later updates to provider.models do not
        // overwrite what the user is typing, such as a trailing empty line.
        var modelsText by remember(provider.id) { mutableStateOf(provider.models.joinToString("\n")) }
        var headersText by remember(provider.id) {
            // Headers are shown one per line as "key: value", the same format the parser further
            // down reads back.
            mutableStateOf(provider.customHeaders.entries.joinToString("\n") { (k, v) -> "$k: $v" })
        }

        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(pad),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            item {
                CardGroup(header = { Text("基本信息") }) {
                    formItem(headline = { Text("名称") }) {
                        // Controlled field: its value comes from the stored provider, so each
                        // keystroke has to travel through updateProvider and back through the
                        // settings flow before it appears.
                        OutlinedTextField(
                            value = provider.name,
                            onValueChange = { vm.updateProvider(provider.copy(name = it)) },
                            modifier = Modifier.fillMaxWidth(),
                            singleLine = true,
                        )
                    }
                    formItem(
                        headline = { Text("Base URL") },
                        supporting = { Text("接口地址") },
                    ) {
                        OutlinedTextField(
                            value = provider.baseUrl,
                            onValueChange = { vm.updateProvider(provider.copy(baseUrl = it)) },
                            modifier = Modifier.fillMaxWidth(),
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                        )
                    }
                    // The key is masked by PasswordVisualTransformation unless revealKey is set;
                    // the trailing button toggles it.
                    formItem(
                        headline = { Text("API Key") },
                        supporting = { Text("仅保存在本机") },
                    ) {
                        OutlinedTextField(
                            value = provider.apiKey,
                            onValueChange = { vm.updateProvider(provider.copy(apiKey = it)) },
                            modifier = Modifier.fillMaxWidth(),
                            singleLine = true,
                            visualTransformation = if (revealKey) VisualTransformation.None
                            else PasswordVisualTransformation(),
                            trailingIcon = {
                                TextButton(onClick = { revealKey = !revealKey }) {
                                    Text(if (revealKey) "" else "")
                                }
                            },
                        )
                    }
                    // The switch writes the enabled flag straight away, in the same way as the
                    // text fields.
                    switchItem(
                        checked = provider.enabled,
                        onValueChange = { vm.updateProvider(provider.copy(enabled = it)) },
                        headline = { Text("启用") },
                        supporting = { Text("停用后不会出现在模型选择中") },
                    )
                }
            }

            item {
                CardGroup(header = { Text("接口类型") }) {
                    // One selectable row per ProviderKind entry; the check mark appears only on
                    // the row equal to the provider's current kind, so selection is single by
                    // construction.
                    ProviderKind.entries.forEach { kind ->
                        item(
                            onClick = { vm.updateProvider(provider.copy(kind = kind)) },
                            trailing = {
                                if (provider.kind == kind) {
                                    Icon(Icons.Outlined.Check, null, Modifier.size(18.dp))
                                }
                            },
                        ) {
                            Text(
                                when (kind) {
                                    ProviderKind.OPENAI_COMPAT -> "OpenAI 兼容（大多数服务选这个）"
                                    ProviderKind.ANTHROPIC -> "Anthropic Messages"
                                    ProviderKind.GEMINI -> "Google Gemini"
                                }
                            )
                        }
                    }
                }
            }

            item {
                CardGroup(header = { Text("模型") }) {
                    // ── 模型列表 ──
                    formItem(
                        headline = { Text("模型列表") },
                        supporting = { Text("每行一个") },
                        trailing = {
                            CardGroupValue("${provider.models.size}")
                        },
                    ) {
                        // Each edit stores the raw text locally, then splits on newlines, trims,
                        // drops blanks and removes duplicates, keeping first occurrences; "gpt\n\n
                        // gpt \nx" is stored as [gpt, x].
                        OutlinedTextField(
                            value = modelsText,
                            onValueChange = {
                                modelsText = it
                                vm.updateProvider(provider.copy(
                                    models = it.split('\n')
                                        .map { line -> line.trim() }
                                        .filter { line -> line.isNotEmpty() }
                                        .distinct()
                                ))
                            },
                            modifier = Modifier.fillMaxWidth(),
                            minLines = 3,
                            maxLines = 10,
                        )
                    }
                }
            }

            item {
                CardGroup(header = { Text("高级") }) {
                    formItem(
                        headline = { Text("自定义请求头") },
                        supporting = { Text("每行一个，格式 Key: Value") },
                    ) {
                        // Lines without a colon, or with the colon in the first position, are
                        // dropped; toMap keeps the last value when a key repeats, so "A: 1\nA: 2"
                        // yields A=2.
                        OutlinedTextField(
                            value = headersText,
                            onValueChange = {
                                headersText = it
                                vm.updateProvider(provider.copy(customHeaders = it.split('\n')
                                    .mapNotNull { line ->
                                        // Split on first ':' only so values can contain colons.
                                        val i = line.indexOf(':')
                                        // Example: "Authorization: Bearer a:b" gives i = 13, key
                                        // "Authorization" and value "Bearer a:b"; a line with no
                                        // colon gives i = -1 and is skipped.
                                        if (i > 0) line.substring(0, i).trim() to line.substring(i + 1).trim()
                                        else null
                                    }
                                    .toMap()
                                ))
                            },
                            modifier = Modifier.fillMaxWidth(),
                            minLines = 3,
                            maxLines = 8,
                        )
                    }
                    // 删除按钮（内置渠道不可删除）
                    if (!provider.builtin) {
                        // The entry is deleted before onBack runs; if navigation did not follow,
                        // the lookup above would find nothing and show the empty column.
                        item(onClick = { vm.deleteProvider(provider.id); onBack() }) {
                            Text("")
                        }
                    }
                }
            }
        }
    }
}
