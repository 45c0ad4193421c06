package app.dalnerel.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * No foreign key to pigments: deleting a pigment leaves saved recipes and their itemsJson
 * unchanged.
 */
@Entity(tableName = "recipes")
data class Recipe(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    var notes: String = "",
    val pigmentType: PigmentType,
    val mode: MixMode,
    val thicknessMm: Double,
    val batchGrams: Double,
    val unit: MeasureUnit,
    val targetRgb: Int,
    val predictedRgb: Int,
    val deltaE: Double,
    // JSON of the recipe's items.
    val itemsJson: String,
    val createdAt: Long = System.currentTimeMillis(),
    // true = this mix is flagged for printing.
    val forPrinter: Boolean = false,
)
