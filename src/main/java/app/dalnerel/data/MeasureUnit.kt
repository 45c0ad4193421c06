package app.dalnerel.data

/** Unit in which measured amounts are entered. */
enum class MeasureUnit(val label: String) { DROPS("Drops"), GRAMS("Grams") }
