/*
 * Builds settings-style card groups: CardGroup draws a primary-colored header above a rounded
 * surface and runs its content with a CardGroupScope receiver. The content adds rows through item,
 * formItem or the switchItem extension, and they stack in one Column inside the surface. Rows use
 * a transparent background so the card's surfaceContainer color shows through. CardGroupValue
 * supplies a trailing value text in the header's primary color.
 */
package com.example.chatkit.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ListItem
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Top-level so every caller shares one lambda that renders nothing.
 */
internal val emptyCardGroupContent: @Composable () -> Unit = @Composable {
}

/** The rows a [CardGroup]'s content places, one under another. */
class CardGroupScope internal constructor() {

    /** A list row, clickable when [onClick] is given; [headline] is last so it can trail the call. */
    @Composable
    fun item(
        onClick: (() -> Unit)? = null,
        supporting: (@Composable () -> Unit)? = null,
        leading: (@Composable () -> Unit)? = null,
        trailing: (@Composable () -> Unit)? = null,
        headline: @Composable () -> Unit,
    ) {
        // The transparent container lets the card surface color show; the row becomes clickable
        // only when onClick is non-null.
        ListItem(
            headlineContent = headline,
            supportingContent = supporting,
            leadingContent = leading,
            trailingContent = trailing,
            colors = ListItemDefaults.colors(containerColor = Color.Transparent),
            modifier = if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier,
        )
    }

    /** A titled row with an input [field] below its text. */
    @Composable
    fun formItem(
        headline: @Composable () -> Unit,
        supporting: (@Composable () -> Unit)? = null,
        trailing: (@Composable () -> Unit)? = null,
        field: @Composable () -> Unit,
    ) {
        // The headline and supporting texts take the remaining width beside the trailing content,
        // and the field spans the full row below them.
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    // ProvideTextStyle gives the headline the bodyLarge style unless it sets its
                    // own style.
                    ProvideTextStyle(MaterialTheme.typography.bodyLarge, headline)
                    if (supporting != null) {
                        // The supporting text is styled dimmer and smaller than the headline.
                        CompositionLocalProvider(LocalContentColor provides MaterialTheme.colorScheme.onSurfaceVariant) {
                            ProvideTextStyle(MaterialTheme.typography.bodyMedium, supporting)
                        }
                    }
                }
                // The trailing slot is optional; when it is null, the text column takes the whole
                // row.
                trailing?.invoke()
            }
            // Placed last, after the title row, with 8dp spacing between them.
            field()
        }
    }
}

/** A row with a switch; tapping the row toggles it too. */
@Composable
fun CardGroupScope.switchItem(
    checked: Boolean,
    onValueChange: (Boolean) -> Unit,
    headline: @Composable () -> Unit,
    supporting: (@Composable () -> Unit)? = null,
) = item(
    onClick = { onValueChange(!checked) },
    supporting = supporting,
    trailing = { Switch(checked = checked, onCheckedChange = onValueChange) },
    headline = headline,
)

/** A titled card holding rows. */
@Composable
fun CardGroup(
    modifier: Modifier = Modifier,
    header: @Composable () -> Unit = emptyCardGroupContent,
    content: @Composable CardGroupScope.() -> Unit,
) {
    // The header Box keeps its 8dp bottom padding even with the default empty header, so the card
    // always sits 8dp lower than the group's top.
    Column(modifier.fillMaxWidth()) {
        Box(Modifier.padding(start = 16.dp, bottom = 8.dp)) {
            // Header content inherits the primary color and the titleSmall style.
            CompositionLocalProvider(LocalContentColor provides MaterialTheme.colorScheme.primary) {
                ProvideTextStyle(MaterialTheme.typography.titleSmall, header)
            }
        }
        Surface(
            shape = MaterialTheme.shapes.large,
            color = MaterialTheme.colorScheme.surfaceContainer,
            modifier = Modifier.fillMaxWidth(),
        ) {
            // CardGroupScope has no fields, so creating a new one on each composition changes
            // nothing.
            Column { CardGroupScope().content() }
        }
    }
}

/** A value shown at the trailing end of a row. */
@Composable
fun CardGroupValue(text: String) {
    // Primary color matches the header, so trailing values stand out from the row text.
    Text(text, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.primary)
}
