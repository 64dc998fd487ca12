/*
 * Draws the main chat UI: a drawer listing conversations, a top bar with model label, settings and
 * a menu, the message list, and a bottom bar with quick-message chips and an input field. All
 * shown data comes from ChatViewModel flows, and every user action is passed to a vm method rather
 * than changing data here. Local flags (menu, picker, convSettings, renaming, editing) only decide
 * which popup is drawn, and the dialogs are composed after the drawer so they appear above it.
 * MessageItem renders one message with its actions. The modelPicker helpers build the click,
 * headline and trailing lambdas for a picker row.
 */
package com.example.chatkit.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Menu
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Send
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Stop
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberDrawerState
import androidx.compose.material3.DrawerValue
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch

import com.example.chatkit.ChatViewModel
import com.example.chatkit.data.ChatMessage
import com.example.chatkit.data.Provider
import com.example.chatkit.data.Role
import com.example.chatkit.ui.components.Markdown

import java.util.Locale

/**
 * Holds no chat data of its own; it redraws whenever one of the four collected flows emits.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatScreen(vm: ChatViewModel, onOpenSettings: () -> Unit) {
    // collectAsStateWithLifecycle only collects while the lifecycle is at least STARTED, so values
    // freeze while the screen is in the background.
    val settings by vm.settings.collectAsStateWithLifecycle()
    val conversations by vm.conversations.collectAsStateWithLifecycle()
    val current by vm.current.collectAsStateWithLifecycle()
    val sending by vm.sending.collectAsStateWithLifecycle()
    val drawer = rememberDrawerState(DrawerValue.Closed)
    val scope = rememberCoroutineScope()
    // rememberSaveable keeps the unsent draft across configuration changes, while the dialog and
    // menu flags below use plain remember and reset to closed.
    var input by rememberSaveable { mutableStateOf("") }
    var menu by remember { mutableStateOf(false) }
    var picker by remember { mutableStateOf(false) }
    var convSettings by remember { mutableStateOf(false) }
    // Id of the conversation being renamed / the message being edited; null when no dialog shows.
    var renaming by remember { mutableStateOf<String?>(null) }
    // Holds the whole message, not just its id, because the edit dialog seeds its field from the
    // content.
    var editing by remember { mutableStateOf<ChatMessage?>(null) }
    // With no open conversation this is an empty list, so the list draws nothing and the scroll
    // effect does nothing.
    val messages = current?.messages.orEmpty()
    // Only this message offers regenerate; for user, a1, user, a2 it is a2's id, and null when no
    // assistant reply exists.
    val lastAssistant = messages.lastOrNull { it.role == Role.ASSISTANT }?.id
    val listState = rememberLazyListState()

    // Follows the newest message, also while its text grows during streaming.
    LaunchedEffect(messages.size, messages.lastOrNull()?.content?.length) {
        // The guard is needed because lastIndex is -1 on an empty list; scrollToItem jumps without
        // animation, so the list keeps up with every streamed chunk.
        if (messages.isNotEmpty()) listState.scrollToItem(messages.lastIndex)
    }

    ModalNavigationDrawer(
        drawerState = drawer,
        drawerContent = {
            ModalDrawerSheet {
                // Starts a new chat through the vm, then closes the drawer in a coroutine because
                // close() suspends.
                NavigationDrawerItem(
                    label = { Text("新对话") },
                    icon = { Icon(Icons.Outlined.Add, contentDescription = null) },
                    selected = false,
                    onClick = { vm.newChat(); scope.launch { drawer.close() } },
                    modifier = Modifier.padding(12.dp),
                )
                LazyColumn {
                    // Keying rows by conversation id keeps each row's state attached to its
                    // conversation when the list reorders or shrinks.
                    items(conversations, key = { it.id }) { c ->
                        NavigationDrawerItem(
                            label = {
                                Column {
                                    Text(c.title, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                    Text(
                                        c.preview,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis,
                                        style = MaterialTheme.typography.bodySmall,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    )
                                }
                            },
                            badge = {
                                Row {
                                    // Setting renaming makes the rename TextDialog near the end of
                                    // this function appear.
                                    IconButton(onClick = { renaming = c.id }) {
                                        Icon(Icons.Outlined.Edit, contentDescription = "重命名")
                                    }
                                    // Deletes right away; no confirmation dialog is shown.
                                    IconButton(onClick = { vm.deleteChat(c.id) }) {
                                        Icon(Icons.Outlined.Delete, contentDescription = "删除会话")
                                    }
                                }
                            },
                            selected = c.id == current?.id,
                            onClick = { vm.openChat(c.id); scope.launch { drawer.close() } },
                            modifier = Modifier.padding(horizontal = 12.dp),
                        )
                    }
                }
            }
        },
    ) {
        Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text(current?.title ?: "新对话", maxLines = 1, overflow = TextOverflow.Ellipsis) },
                    navigationIcon = {
                        IconButton(onClick = { scope.launch { drawer.open() } }) {
                            Icon(Icons.Outlined.Menu, contentDescription = "会话列表")
                        }
                    },
                    actions = {
                        TextButton(
                            onClick = { picker = true },
                            modifier = Modifier.semantics { contentDescription = "选择模型" },
                        ) {
                            // Shows the open conversation's model, then settings.lastModel, then
                            // the placeholder label when neither is set.
                            Text(
                                current?.model ?: settings.lastModel ?: "选择模型",
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                modifier = Modifier.widthIn(max = 160.dp),
                            )
                        }
                        IconButton(onClick = onOpenSettings) {
                            Icon(Icons.Outlined.Settings, contentDescription = "设置")
                        }
                        IconButton(onClick = { menu = true }) {
                            Icon(Icons.Outlined.MoreVert, contentDescription = "更多")
                        }
                        DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                            // Both menu actions stay disabled until a conversation is open,
                            // because each acts on current.
                            DropdownMenuItem(
                                text = { Text("会话设置") },
                                enabled = current != null,
                                onClick = { menu = false; convSettings = true },
                            )
                            DropdownMenuItem(
                                text = { Text("清空消息") },
                                enabled = current != null,
                                onClick = { menu = false; vm.clearMessages() },
                            )
                        }
                    },
                    colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.surfaceContainer),
                )
            },
            bottomBar = {
                Column(
                    Modifier
                        .background(MaterialTheme.colorScheme.surfaceContainer)
                        .navigationBarsPadding()
                        .imePadding()
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                ) {
                    // Chips scroll sideways, so any number of quick messages fits on one line.
                    Row(
                        Modifier.horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        for (q in settings.quickMessages) {
                            // Sends the chip text directly, leaving the draft in the input field
                            // untouched; all chips are disabled while a reply is sending.
                            AssistChip(onClick = { vm.send(q) }, label = { Text(q) }, enabled = !sending)
                        }
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        OutlinedTextField(
                            value = input,
                            onValueChange = { input = it },
                            placeholder = { Text("输入消息") },
                            modifier = Modifier.weight(1f),
                            maxLines = 5,
                        )
                        // While sending, Stop replaces Send, so no new message can be typed in and
                        // sent until the reply ends or is stopped.
                        if (sending) {
                            IconButton(onClick = vm::stop) {
                                Icon(Icons.Outlined.Stop, contentDescription = "停止")
                            }
                        } else {
                            // The draft is cleared as soon as it is handed to vm.send, and the
                            // button stays disabled for empty or whitespace-only input.
                            IconButton(
                                onClick = { vm.send(input); input = "" },
                                enabled = input.isNotBlank(),
                            ) {
                                Icon(Icons.Outlined.Send, contentDescription = "发送")
                            }
                        }
                    }
                }
            },
            containerColor = MaterialTheme.colorScheme.background,
        ) { innerPadding ->
            LazyColumn(
                state = listState,
                modifier = Modifier.fillMaxSize().padding(innerPadding),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Keyed by message id; canRegenerate is true only for the newest assistant message
                // and only while nothing is sending.
                items(messages, key = { it.id }) { m ->
                    MessageItem(
                        m = m,
                        canRegenerate = m.id == lastAssistant && !sending,
                        onEdit = { editing = m },
                        onRegenerate = vm::regenerate,
                        onDelete = { vm.deleteMessage(m.id) },
                    )
                }
            }
        }
    }

    // Both the Close button and an outside tap simply hide the picker; picking a model closes it
    // through onDismiss.
    if (picker) {
        AlertDialog(
            onDismissRequest = { picker = false },
            confirmButton = { TextButton(onClick = { picker = false }) { Text("关闭") } },
            title = { Text("选择模型") },
            text = {
                val onDismiss = remember { { picker = false } }
                LazyColumn(Modifier.heightIn(max = 420.dp)) {
                    // Only enabled providers are listed, in settings order, and each adds one row
                    // per model, so two providers with 3 and 2 models give 5 rows.
                    for (p in settings.providers.filter { it.enabled }) {
                        // ModelPickerItem gets the provider's model list and an index rather than
                        // a single model name.
                        items(p.models.size) { i -> ModelPickerItem(p.models, i, vm, p, onDismiss) }
                    }
                }
            },
        )
    }

    // A local copy lets the null check smart-cast, which a delegated state property does not
    // allow.
    val conv = current
    if (convSettings && conv != null) {
        AlertDialog(
            onDismissRequest = { convSettings = false },
            confirmButton = { TextButton(onClick = { convSettings = false }) { Text("完成") } },
            title = { Text("会话设置") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Locale.US keeps a dot as the decimal separator, so 0.7 always reads "0.7".
                    Text("Temperature ${String.format(Locale.US, "%.1f", conv.temperature)}")
                    // 14 steps plus the two ends give 16 stops over 0..1.5, so each step is 0.1.
                    Slider(
                        value = conv.temperature,
                        onValueChange = vm::setConversationTemperature,
                        valueRange = 0f..1.5f,
                        steps = 14,
                    )
                    // Each keystroke goes straight to the vm; the dialog keeps no draft of its
                    // own, so the field shows whatever conv holds.
                    OutlinedTextField(
                        value = conv.systemPrompt,
                        onValueChange = vm::setConversationSystemPrompt,
                        label = { Text("系统提示词") },
                        modifier = Modifier.fillMaxWidth(),
                        minLines = 2,
                        maxLines = 6,
                    )
                }
            },
        )
    }

    // The title is looked up by id; if that conversation is gone, the field starts empty.
    renaming?.let { id ->
        TextDialog("重命名", conversations.firstOrNull { it.id == id }?.title.orEmpty(), { renaming = null }) {
            // renameChat runs only on confirm, and TextDialog then calls its onDismiss, which
            // clears renaming.
            vm.renameChat(id, it)
        }
    }
    // Confirming replaces the message content through vm.editMessage, and dismissing clears
    // editing.
    editing?.let { m ->
        TextDialog("编辑消息", m.content, { editing = null }) { vm.editMessage(m.id, it) }
    }
}

/**
 * User messages appear as right-aligned bubbles of plain text; all other roles are left-aligned
 * with optional reasoning, Markdown content, error text and a spinner.
 */
@Composable
private fun MessageItem(
    m: ChatMessage,
    canRegenerate: Boolean,
    onEdit: () -> Unit,
    onRegenerate: () -> Unit,
    onDelete: () -> Unit,
) {
    val user = m.role == Role.USER
    Column(Modifier.fillMaxWidth(), horizontalAlignment = if (user) Alignment.End else Alignment.Start) {
        if (user) {
            Text(
                m.content,
                modifier = Modifier
                    .background(MaterialTheme.colorScheme.primaryContainer, RoundedCornerShape(16.dp))
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                color = MaterialTheme.colorScheme.onPrimaryContainer,
            )
        } else {
            // Reasoning is drawn small and dimmed above the answer, and only when it has
            // non-whitespace text.
            if (m.reasoning.isNotBlank()) {
                Text(
                    m.reasoning,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f),
                )
            }
            // Skips Markdown while the content is empty, for example before the first streamed
            // chunk arrives.
            if (m.content.isNotEmpty()) Markdown(m.content)
            m.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // The spinner shows for as long as the message is flagged as streaming.
            if (m.streaming) CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
        }
        // Actions are hidden while the message streams, so a reply cannot be edited or deleted
        // mid-stream.
        if (!m.streaming) {
            Row {
                // Edit is offered only on user messages; delete is offered on every finished
                // message.
                if (user) SmallAction(Icons.Outlined.Edit, "编辑", onEdit)
                if (canRegenerate) SmallAction(Icons.Outlined.Refresh, "重新生成", onRegenerate)
                SmallAction(Icons.Outlined.Delete, "删除", onDelete)
            }
        }
    }
}

/**
 * A compact 32dp button with an 18dp icon; label serves as the screen-reader description.
 */
@Composable
private fun SmallAction(icon: ImageVector, label: String, onClick: () -> Unit) {
    IconButton(onClick = onClick, modifier = Modifier.size(32.dp)) {
        Icon(icon, contentDescription = label, modifier = Modifier.size(18.dp))
    }
}

/** A one-field dialog; confirming calls [onConfirm] with the text and closes. */
@Composable
private fun TextDialog(title: String, initial: String, onDismiss: () -> Unit, onConfirm: (String) -> Unit) {
    // initial is read only when the dialog first enters composition; callers remove the dialog on
    // dismiss, so each opening starts from a fresh initial.
    var text by remember { mutableStateOf(initial) }
    // Confirm is disabled for blank text and calls onConfirm before onDismiss, so the value is
    // handed over before the dialog is closed.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { onConfirm(text); onDismiss() }, enabled = text.isNotBlank()) { Text("确定") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
        title = { Text(title) },
        text = { OutlinedTextField(value = text, onValueChange = { text = it }, modifier = Modifier.fillMaxWidth()) },
    )
}

/**
 * Returns a click handler that selects the model under the provider's id and then closes the
 * picker.
 */
fun modelPickerClick(vm: ChatViewModel, provider: Provider, model: String, onDismiss: () -> Unit): () -> Unit = {
    vm.selectModel(provider.id, model)
    onDismiss()
}

/**
 * Headline content showing only the model name.
 */
fun modelPickerHeadline(model: String): @Composable () -> Unit = { Text(model) }

/**
 * Trailing label naming the provider, so rows for equal model names from different providers can
 * be told apart.
 */
fun modelPickerTrailing(provider: Provider): @Composable () -> Unit = {
    Text(provider.name, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
}
