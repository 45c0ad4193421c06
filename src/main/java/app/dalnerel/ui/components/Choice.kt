/*
 * Renders a generic single-select chip group: each option becomes a chip labelled by the label
 * lambda, and the chip equal to selected gets a check. Taps only call onSelect, so the caller must
 * keep the selection and pass the new value back in for the check to move.
 */
package app.dalnerel.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** A wrapping row of single-select filter chips. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun <T> ChoiceChips(
    options: List<T>,
    selected: T,
    label: (T) -> String,
    onSelect: (T) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Chips wrap onto new lines when a row is full, with 8 dp between neighbours.
    FlowRow(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        // Matching uses equals, so every option equal to selected is checked, and none is if no
        // option matches.
        options.forEach { option ->
            FilterChip(
                selected = option == selected,
                onClick = { onSelect(option) },
                label = { Text(label(option)) },
                leadingIcon = if (option == selected) ({ Icon(Icons.Filled.Check, null) }) else null,
                colors = FilterChipDefaults.filterChipColors(),
            )
        }
    }
}
