package app.dalnerel.ui

/**
 * Default effect loadings (percent) and the black base color.
 *
 *  - Clear: effect at [EFFECT_PERCENT].
 *  - Black base: effect at [BLACK_BASE_PERCENT] over [BLACK_BASE_RGB].
 */
object EffectDefaults {
    const val EFFECT_PERCENT = 1.0
    const val BLACK_BASE_PERCENT = 2.0
    /**
     * Packed RGB with no alpha byte, like MixSetup.targetRgb.
     */
    const val BLACK_BASE_RGB = 0x111111
}
