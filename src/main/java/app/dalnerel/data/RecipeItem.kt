package app.dalnerel.data

import kotlinx.serialization.Serializable

/** One line in a mix's recipe/history: ingredient name, share percent, and which colors it used. */
@Serializable
data class RecipeItem(
    val name: String,
    val brand: String = "",
    val rgb: Int,
    val percent: Double,
    val gramsPerDrop: Double = DEFAULT_GRAMS_PER_DROP,
    val shiftRgb: Int? = null,
) {
    /**
     * Any non-null shiftRgb makes this an effect, whatever the name or brand says.
     */
    val isEffect: Boolean get() = shiftRgb != null
}
