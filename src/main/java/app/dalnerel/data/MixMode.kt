package app.dalnerel.data

/** Mix mode: opaque or translucent. */
enum class MixMode(val label: String) { OPAQUE("Opaque"), TRANSLUCENT("Translucent") }
