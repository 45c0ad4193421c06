package app.dalnerel.ui

/** Pigment loadings for print resins (percent). */
object PrintDefaults {
    /** Maximum pigment loading for print resin. */
    const val PRINT_MAX_PERCENT = 2.0
    /** Default loading for opaque print resin. */
    const val PRINT_OPAQUE_LOADING_PERCENT = 1.5
}
