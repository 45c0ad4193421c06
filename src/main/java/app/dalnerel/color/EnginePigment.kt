package app.dalnerel.color

/** A pigment as the solver sees it: identity, name and colour (0xRRGGBB). */
data class EnginePigment(val id: Long, val name: String, val rgb: Int)
