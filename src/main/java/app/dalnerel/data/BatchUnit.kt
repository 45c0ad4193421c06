package app.dalnerel.data

/** Input unit for the total batch weight, with its size in grams. */
enum class BatchUnit(val label: String, val gramsPer: Double) {
    GRAMS("g", 1.0),
    KILOGRAMS("kg", 1000.0),
    /**
     * Avoirdupois ounce: 2 oz becomes 56.699 g.
     */
    OUNCES("oz", 28.3495),
}
