/*
 * Turns raw gram, millimetre and percent values into display strings through threshold switches,
 * sharing no state beyond the inch preset table. The amount functions branch on MeasureUnit, and
 * amountDetail reuses grams and percent so small values read the same everywhere.
 */
package app.dalnerel.ui.components

import app.dalnerel.data.BatchUnit
import app.dalnerel.data.MeasureUnit
import kotlin.math.abs
import kotlin.math.roundToInt

/** Display formatters for thicknesses, weights, drop counts and percentages. */
object Fmt {
    private val INCH_PRESETS = listOf(
        3.175 to "1/8\"", 6.35 to "1/4\"", 12.7 to "1/2\"", 19.05 to "3/4\"",
        25.4 to "1\"", 50.8 to "2\"", 76.2 to "3\""
    )

    fun thickness(mm: Double): String {
        // A value within 0.05 mm of a preset shows as the fraction alone, so 6.36 mm prints 1/4".
        // A value like 7.0 mm falls through and prints 0.28" (7.0 mm).
        val preset = INCH_PRESETS.firstOrNull { abs(it.first - mm) < 0.05 }?.second
        return preset ?: String.format("%.2f\" (%.1f mm)", mm / 25.4, mm)
    }

    fun grams(g: Double): String = when {
        // Zero and negative weights both print 0 g.
        g <= 0.0 -> "0 g"
        g < 0.01 -> "< 0.01 g"
        g < 10.0 -> String.format("%.2f g", g)
        else -> String.format("%.1f g", g)
    }

    fun batch(g: Double): String = when {
        g >= 1000 -> String.format("%.2f kg (%.1f oz)", g / 1000.0, g / BatchUnit.OUNCES.gramsPer)
        // From 100 g up, the grams are rounded to a whole number, while ounces keep one decimal.
        g >= 100 -> String.format("${g.roundToInt()} g (%.1f oz)", g / BatchUnit.OUNCES.gramsPer)
        else -> String.format("%.1f g (%.2f oz)", g, g / BatchUnit.OUNCES.gramsPer)
    }

    fun amount(grams: Double, unit: MeasureUnit, gramsPerDrop: Double): String =
        if (unit == MeasureUnit.GRAMS) grams(grams) else {
            val drops = grams / gramsPerDrop
            when {
                // Drops are rounded, so 2.4 g at 0.05 g per drop gives 48 drops. Under 0.5 drops
                // reads as less than one, and 0.5 up to 1.5 reads as a single drop.
                drops < 0.5 -> "< 1 drop"
                drops < 1.5 -> "1 drop"
                else -> "${drops.roundToInt()} drops"
            }
        }

    fun amountDetail(grams: Double, unit: MeasureUnit, percent: Double): String =
        if (unit == MeasureUnit.DROPS) {
            "≈ ${this.grams(grams)} · ${this.percent(percent)} of resin"
        } else {
            "${this.percent(percent)} of resin"
        }

    fun effectDetail(percent: Double): String =
        "${this.percent(percent)} of resin · color-shift"

    /**
     * Only values strictly between 0 and 0.01 get the floor label, so zero prints 0.00%.
     */
    fun percent(p: Double): String = if (p > 0.0 && p < 0.01) "< 0.01%" else String.format("%.2f%%", p)
}
