package app.dalnerel.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** A numbered step heading of the set-up form. */
@Composable
fun StepHeader(number: Int, title: String) {
    Row(
        Modifier.padding(top = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Box(Modifier.size(26.dp).background(MaterialTheme.colorScheme.primary, CircleShape), Alignment.Center) {
            Text("$number", color = MaterialTheme.colorScheme.onPrimary, style = MaterialTheme.typography.labelLarge)
        }
        Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
    }
}

/** The target colour beside the colour the mix is predicted to give. */
@Composable
fun TargetVsPredicted(targetRgb: Int, predictedRgb: Int) {
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        listOf("Your target" to targetRgb, "Predicted mix" to predictedRgb).forEach { (label, rgb) ->
            Column(Modifier.weight(1f)) {
                Swatch(rgb, Modifier.fillMaxWidth(), height = 72.dp)
                Text(label, fontWeight = FontWeight.SemiBold)
                Text(hex(rgb), style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/** The mix colour with the colour-shift over it, and the effect's name. */
@Composable
fun EffectPreview(baseRgb: Int, faceRgb: Int, shiftRgb: Int, name: String) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Box(
            Modifier.fillMaxWidth().height(56.dp)
                .background(color(baseRgb), SwatchShape)
                .background(
                    Brush.linearGradient(listOf(color(faceRgb).copy(alpha = 0.6f), color(shiftRgb).copy(alpha = 0.6f))),
                    SwatchShape,
                ),
        )
        Text("Color-shift: $name", style = MaterialTheme.typography.bodyMedium)
    }
}

/** One ingredient: swatch, name, the amount and the small line under it. */
@Composable
fun RecipeLine(rgb: Int, name: String, typeLabel: String, amount: String, amountSub: String) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Swatch(rgb, 32.dp)
        Column(Modifier.weight(1f)) {
            Text(name, fontWeight = FontWeight.SemiBold)
            if (typeLabel.isNotBlank()) Text(typeLabel, style = MaterialTheme.typography.bodySmall)
        }
        Column(horizontalAlignment = Alignment.End) {
            Text(amount, fontWeight = FontWeight.Bold)
            Text(amountSub, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
