/*
 * Builds one full-width, clickable list row for a model name, taking its click handler, headline
 * and trailing content from helper functions given the view model, provider and model.
 */
package com.example.chatkit.ui.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ListItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.fillMaxWidth

import com.example.chatkit.ChatViewModel
import com.example.chatkit.data.Provider

/**
 * Renders a single model row of the picker list at [index] of [items].
 */
@Composable
fun LazyItemScope.ModelPickerItem(
    items: List<String>,
    index: Int,
    vm: ChatViewModel,
    provider: Provider,
    onDismiss: () -> Unit,
) {
    // Throws if index is outside items, so callers must pass an index within the list's bounds.
    val model = items[index]
    // The handler is rebuilt only when one of these keys changes, so a new onDismiss lambda on
    // every recomposition rebuilds it each time.
    val onClick = remember(vm, provider, model, onDismiss) {
        modelPickerClick(vm, provider, model, onDismiss)
    }
    // Clickable comes after fillMaxWidth, so the whole row width takes taps.
    ListItem(
        headlineContent = modelPickerHeadline(model),
        trailingContent = modelPickerTrailing(provider),
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
    )
}
