/*
 * Default weight of one drop, 0.04 g, used for new pigments.
 */
package app.dalnerel.data

const val DEFAULT_GRAMS_PER_DROP = 0.04
