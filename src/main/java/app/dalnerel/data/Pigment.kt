package app.dalnerel.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * shiftRgb and buyUrl have no NOT NULL in their ALTER TABLE, so they must stay nullable to pass
 * Room's schema check.
 */
@Entity(tableName = "pigments")
data class Pigment(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val brand: String = "",
    val type: PigmentType,
    val rgb: Int,
    // How many grams one drop of this pigment weighs. Default 0.04 g/drop.
    val gramsPerDrop: Double = DEFAULT_GRAMS_PER_DROP,
    val createdAt: Long = System.currentTimeMillis(),
    // Optional shift color; null = not set.
    val shiftRgb: Int? = null,
    // Optional store/product page URL.
    val buyUrl: String? = null,
)
