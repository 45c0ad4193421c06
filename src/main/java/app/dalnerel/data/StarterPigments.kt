/*
 * Holds a fixed built-in palette of 32 pigments: 11 liquids, 14 mica powders and 7 color-shift
 * effects, all tagged with one shared brand string. Colors are packed 0xRRGGBB ints with a zero
 * alpha byte. Only the effect entries set a second color in shiftRgb, holding the shifted color
 * next to the base rgb. The list is built once, when the object is first accessed, and callers see
 * it only as a read-only List.
 */
package app.dalnerel.data

/** Built-in starting palette. Brand is "Starter (edit me)" so these rows are
 *  easy to spot and edit. */
object StarterPigments {
    /**
     * Every entry below uses this one value. Matching a pigment's brand against it picks out
     * exactly the starter rows, unless a user gives one of their own pigments the same brand.
     */
    const val BRAND = "Starter (edit me)"

    /** Version of the starter list. */
    const val VERSION = 3

    /**
     * These names feed Shop.searchQuery. "Gold Mica" has its standalone word mica removed and
     * trimmed, which gives the query "Gold mica powder epoxy resin". "Blue → Red" has its arrow
     * replaced by "to", which gives "chameleon color shift mica powder Blue to Red epoxy resin".
     * The type set on each entry picks which of the three query templates is used.
     */
    val all: List<Pigment> = listOf(
        // Liquids.
        Pigment(name = "White", brand = BRAND, type = PigmentType.LIQUID, rgb = 0xF7F7F2),
        Pigment(name = "Black", brand = BRAND, type = PigmentType.LIQUID, rgb = 0x141414),
        Pigment(name = "Cyan", brand = BRAND, type = PigmentType.LIQUID, rgb = 0x00A3E0),
        Pigment(name = "Magenta", brand = BRAND, type = PigmentType.LIQUID, rgb = 0xC2185B),
        Pigment(name = "Yellow", brand = BRAND, type = PigmentType.LIQUID, rgb = 0xFFD100),
        Pigment(name = "Red", brand = BRAND, type = PigmentType.LIQUID, rgb = 0xC8102E),
        Pigment(name = "Blue", brand = BRAND, type = PigmentType.LIQUID, rgb = 0x0033A0),
        Pigment(name = "Orange", brand = BRAND, type = PigmentType.LIQUID, rgb = 0xFF6A13),
        Pigment(name = "Green", brand = BRAND, type = PigmentType.LIQUID, rgb = 0x00A651),
        Pigment(name = "Violet", brand = BRAND, type = PigmentType.LIQUID, rgb = 0x5B2C8F),
        Pigment(name = "Brown", brand = BRAND, type = PigmentType.LIQUID, rgb = 0x6B3E26),

        // Micas.
        Pigment(name = "White Mica", brand = BRAND, type = PigmentType.POWDER, rgb = 0xF2F0EA),
        Pigment(name = "Black Mica", brand = BRAND, type = PigmentType.POWDER, rgb = 0x1C1C1C),
        Pigment(name = "Red Mica", brand = BRAND, type = PigmentType.POWDER, rgb = 0xB3202A),
        Pigment(name = "Yellow Mica", brand = BRAND, type = PigmentType.POWDER, rgb = 0xF2C230),
        Pigment(name = "Blue Mica", brand = BRAND, type = PigmentType.POWDER, rgb = 0x1F4FA8),
        Pigment(name = "Green Mica", brand = BRAND, type = PigmentType.POWDER, rgb = 0x1E7A46),
        Pigment(name = "Orange Mica", brand = BRAND, type = PigmentType.POWDER, rgb = 0xF28C28),
        Pigment(name = "Purple Mica", brand = BRAND, type = PigmentType.POWDER, rgb = 0x6A3FA0),
        Pigment(name = "Pink Mica", brand = BRAND, type = PigmentType.POWDER, rgb = 0xE87FA8),
        Pigment(name = "Teal Mica", brand = BRAND, type = PigmentType.POWDER, rgb = 0x1A8A8A),
        Pigment(name = "Brown Mica", brand = BRAND, type = PigmentType.POWDER, rgb = 0x7A4A28),
        Pigment(name = "Gold Mica", brand = BRAND, type = PigmentType.POWDER, rgb = 0xD4AF37),
        Pigment(name = "Silver Mica", brand = BRAND, type = PigmentType.POWDER, rgb = 0xB8B8B8),
        Pigment(name = "Copper Mica", brand = BRAND, type = PigmentType.POWDER, rgb = 0xB87333),

        // Color-shift effects: base color and shifted color.
        Pigment(name = "Blue → Red", brand = BRAND, type = PigmentType.EFFECT, rgb = 0x1F3FBF, shiftRgb = 0xD02040),
        Pigment(name = "Violet → Gold", brand = BRAND, type = PigmentType.EFFECT, rgb = 0x6A2C9A, shiftRgb = 0xD4A62A),
        Pigment(name = "Yellow → Green", brand = BRAND, type = PigmentType.EFFECT, rgb = 0xD8C21E, shiftRgb = 0x5DBB2E),
        Pigment(name = "Green → Blue", brand = BRAND, type = PigmentType.EFFECT, rgb = 0x1FA05A, shiftRgb = 0x2050C8),
        Pigment(name = "Purple → Pink", brand = BRAND, type = PigmentType.EFFECT, rgb = 0x7A2FA0, shiftRgb = 0xE0559A),
        Pigment(name = "Cyan → Purple", brand = BRAND, type = PigmentType.EFFECT, rgb = 0x18B0C8, shiftRgb = 0x7A3AB8),
        Pigment(name = "Red → Gold", brand = BRAND, type = PigmentType.EFFECT, rgb = 0xC0282C, shiftRgb = 0xD9A43A),
    )
}
