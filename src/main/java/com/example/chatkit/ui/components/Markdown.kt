/*
 * Renders a reply as plain paragraphs and monospaced code boxes, each box with a copy button.
 * parseBlocks turns the text into (isCode, text) pairs, and Markdown draws them in order. Parsing
 * is remembered per text, so it reruns only when the text changes, which during streaming means on
 * each new chunk.
 */
package com.example.chatkit.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp

/**
 * One shared lambda; contentDescription labels the copy-code icon for screen readers.
 */
internal val copyCodeIcon: @Composable () -> Unit = @Composable {
    // The label is read aloud for the copy button in every code box.
    Icon(
        imageVector = Icons.Outlined.ContentCopy,
        contentDescription = "复制代码"
    )
}

/**
 * Paragraphs and fenced ``` code blocks only. An unclosed fence (a reply still streaming) renders
 * the rest as code; the language tag after the fence is dropped.
 */
@Composable
fun Markdown(text: String, modifier: Modifier = Modifier) {
    // Keyed on text, so recompositions that keep the same text reuse the parsed blocks.
    val blocks = remember(text) { parseBlocks(text) }
    val clipboard = LocalClipboardManager.current
    Column(modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        for ((code, body) in blocks) {
            // Prose blocks are plain Text; no inline formatting is interpreted.
            if (!code) {
                Text(body)
                continue
            }
            Box(
                Modifier
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(8.dp)),
            ) {
                Text(
                    body,
                    fontFamily = FontFamily.Monospace,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier
                        .horizontalScroll(rememberScrollState())
                        .padding(start = 12.dp, top = 12.dp, bottom = 12.dp, end = 48.dp),
                )
                // Copies the block body only, without the fence lines.
                IconButton(
                    onClick = { clipboard.setText(AnnotatedString(body)) },
                    modifier = Modifier.align(Alignment.TopEnd),
                    content = copyCodeIcon,
                )
            }
        }
    }
}

/** (isCode, text) pairs; prose is split into paragraphs at blank lines. */
private fun parseBlocks(text: String): List<Pair<Boolean, String>> {
    val out = mutableListOf<Pair<Boolean, String>>()
    val buf = StringBuilder()
    var inCode = false
    // Code becomes one block with trailing newlines trimmed, so an empty fenced pair yields an
    // empty code block; prose splits at lines holding only whitespace and drops empty pieces.
    fun flush() {
        if (inCode) {
            out += true to buf.toString().trimEnd('\n')
        } else {
            buf.split(Regex("\n\\s*\n")).map { it.trim() }.filter { it.isNotEmpty() }.forEach { out += false to it }
        }
        buf.clear()
    }
    for (line in text.lines()) {
        // Any line starting with ``` after indentation toggles the mode, and the whole line is
        // skipped, so "```py" opens a block and its tag never reaches the buffer.
        if (line.trimStart().startsWith("```")) {
            flush()
            inCode = !inCode
        } else {
            buf.append(line).append('\n')
        }
    }
    // Flushes what remains; an unclosed fence leaves inCode true, so the tail becomes code.
    // "Hi\n\nA\n```py\nx=1\n```" yields prose "Hi", prose "A" and code "x=1".
    flush()
    return out
}
