package app.dalnerel.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

internal val SwatchShape = RoundedCornerShape(8.dp)

/** Packed 0xRRGGBB (no alpha byte) as an opaque Compose colour. */
internal fun color(rgb: Int): Color = Color(rgb or 0xFF000000.toInt())

/** "#RRGGBB" for a packed colour. */
fun hex(rgb: Int): String = "#%06X".format(rgb and 0xFFFFFF)

/** A square swatch of the colour. */
@Composable
fun Swatch(rgb: Int, size: Dp) = Swatch(rgb, Modifier.width(size), size)

/** A swatch of the colour, as wide as the modifier makes it. */
@Composable
fun Swatch(rgb: Int, modifier: Modifier, height: Dp) {
    Box(
        modifier.height(height)
            .background(color(rgb), SwatchShape)
            .border(1.dp, MaterialTheme.colorScheme.outlineVariant, SwatchShape),
    )
}

/** A colour-shift pigment: the face colour running into the shift colour. */
@Composable
fun ShiftSwatch(rgb: Int, shiftRgb: Int, size: Dp) {
    Box(
        Modifier.size(size)
            .background(Brush.linearGradient(listOf(color(rgb), color(shiftRgb))), SwatchShape)
            .border(1.dp, MaterialTheme.colorScheme.outlineVariant, SwatchShape),
    )
}
