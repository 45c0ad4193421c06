/*
 * Kinds of pigment, each with its display label.
 */
package app.dalnerel.data

enum class PigmentType(val label: String) { LIQUID("Liquid"), POWDER("Powder"), EFFECT("Color-shift") }
