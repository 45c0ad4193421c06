package app.dalnerel.color

/** One pigment of a mix and its share of the resin, in percent. */
data class MixComponent(val pigment: EnginePigment, val percent: Double)
