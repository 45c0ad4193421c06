package app.dalnerel.color

/** A solved mix: its components (percent of resin), predicted colour and total loading. */
data class MixResult(
    val components: List<MixComponent>,
    val predictedRgb: Int,
    val deltaE: Double,
    val totalPercent: Double,
    val maxPercent: Double,
) {
    val overLimit: Boolean get() = totalPercent > maxPercent
}
