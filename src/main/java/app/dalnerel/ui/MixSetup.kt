package app.dalnerel.ui

import app.dalnerel.data.BatchUnit
import app.dalnerel.data.MeasureUnit
import app.dalnerel.data.MixMode
import app.dalnerel.data.PigmentType

/** Settings of a color mix. */
data class MixSetup(
    val pigmentType: PigmentType = PigmentType.LIQUID,
    val mode: MixMode = MixMode.OPAQUE,
    val thicknessMm: Double = 6.35,
    val batchText: String = "100",
    val batchUnit: BatchUnit = BatchUnit.GRAMS,
    val measureUnit: MeasureUnit = MeasureUnit.DROPS,
    val targetRgb: Int = 0x2E86C1,
    /** Chosen effect/glitter, null = plain color. */
    val effectId: Long? = null,
    /** Overlay the effect on a black base resin. */
    val effectBlackBase: Boolean = true,
    val forPrinter: Boolean = false,
) {
    /** Black base applies only off the printer and with an effect chosen. */
    val usesBlackBase: Boolean get() = !forPrinter && effectId != null && effectBlackBase

    /**
     * Null for text that isn't a number or is zero or negative, otherwise converted to grams. With
     * "250" and a gramsPer of 1.0 this gives 250.0, and with a gramsPer of 2.0 it gives 500.0.
     */
    val batchGrams: Double?
        get() = batchText.toDoubleOrNull()?.takeIf { it > 0 }?.times(batchUnit.gramsPer)

    /** Powder pigments are weighed in grams — drops/ml don't apply. */
    val effectiveUnit: MeasureUnit
        get() = if (pigmentType == PigmentType.POWDER) MeasureUnit.GRAMS else measureUnit
}
