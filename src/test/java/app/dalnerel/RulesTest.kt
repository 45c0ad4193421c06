/*
 * Checks rules that need no screen: Shop's search text and link choice, MixSetup's batch
 * conversion and unit choice, and Fmt's display rounding. Each assertion pairs an input with the
 * exact string or number expected.
 */
package app.dalnerel

import app.dalnerel.data.BatchUnit
import app.dalnerel.data.MeasureUnit
import app.dalnerel.data.Pigment
import app.dalnerel.data.PigmentType
import app.dalnerel.data.Shop
import app.dalnerel.ui.MixSetup
import app.dalnerel.ui.components.Fmt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * Pins number formatting to a period decimal separator, so strings like 0.49 g match.
     */
    @Before fun usLocale() = Locale.setDefault(Locale.US)

    @Test fun shopBuildsSearchesAndLinks() {
        val gold = Pigment(name = "Gold Mica", type = PigmentType.POWDER, rgb = 0xD4AF37)
        // The expected strings show type-specific wording around the pigment name, and for effects
        // an arrow becoming "to".
        assertEquals("Gold mica powder epoxy resin", Shop.searchQuery(gold))
        assertEquals("Micaceous liquid epoxy resin pigment",
            Shop.searchQuery(Pigment(name = "MICA Micaceous", type = PigmentType.LIQUID, rgb = 0)))
        assertEquals("chameleon color shift mica powder Blue to Red epoxy resin",
            Shop.searchQuery(Pigment(name = "Blue → Red mica", type = PigmentType.EFFECT, rgb = 0)))

        // Spaces encode as %20 and the ampersand as %26.
        val search = "https://www.amazon.com/s?k=Black%20%26%20Gold%20liquid%20epoxy%20resin%20pigment"
        val black = Pigment(name = "Black & Gold", type = PigmentType.LIQUID, rgb = 0)
        assertEquals(search, Shop.amazonSearchUrl(black))
        assertEquals(search, Shop.bestUrl(black.copy(buyUrl = " ")))
        assertEquals(search, Shop.bestUrl(black))
        assertEquals("https://shop.example/p/1", Shop.bestUrl(black.copy(buyUrl = " shop.example/p/1 ")))

        // An existing scheme in any letter case is kept, while a host that merely begins with http
        // still gets the prefix.
        assertEquals("HTTP://a.example", Shop.normalize("HTTP://a.example"))
        assertEquals("Https://a.example", Shop.normalize("Https://a.example"))
        assertEquals("https://http.example", Shop.normalize("http.example"))
    }

    @Test fun mixSetupConvertsTheBatchAndPicksTheUnit() {
        for (text in listOf("0", "-1", "abc")) assertNull(text, MixSetup(batchText = text).batchGrams)
        // 2 ounces at 28.3495 g each is 56.699 g.
        assertEquals(56.699, MixSetup(batchText = "2", batchUnit = BatchUnit.OUNCES).batchGrams!!, 1e-9)
        for (unit in MeasureUnit.entries) {
            // Powder always measures in grams, while liquid keeps the chosen unit.
            assertEquals(MeasureUnit.GRAMS, MixSetup(pigmentType = PigmentType.POWDER, measureUnit = unit).effectiveUnit)
            assertEquals(unit, MixSetup(pigmentType = PigmentType.LIQUID, measureUnit = unit).effectiveUnit)
        }
    }

    @Test fun fmtSnapsThicknessAndRoundsDropsAndPercents() {
        assertEquals("1/4\"", Fmt.thickness(6.35))
        assertEquals("1/4\"", Fmt.thickness(6.39))
        // 6.39 mm snaps to the quarter inch but 6.5 mm does not, so it shows 0.26 inches with the
        // millimetres.
        assertEquals("0.26\" (6.5 mm)", Fmt.thickness(6.5))

        fun drops(g: Double) = Fmt.amount(g, MeasureUnit.DROPS, 0.04)
        // At 0.04 g per drop: 0.019 g is 0.475 drop, shown as under one; 0.02 g is 0.5, rounding
        // up to 1; 0.059 g is 1.475, still 1; 0.06 g is 1.5, giving 2.
        assertEquals("< 1 drop", drops(0.019))
        assertEquals("1 drop", drops(0.02))
        assertEquals("1 drop", drops(0.059))
        assertEquals("2 drops", drops(0.06))
        assertEquals("0.49 g", Fmt.amount(0.49, MeasureUnit.GRAMS, 0.04))

        // Nonzero values under 0.01% show as a bound, while exact zero prints as 0.00%.
        assertEquals("< 0.01%", Fmt.percent(0.009))
        assertEquals("0.01%", Fmt.percent(0.01))
        assertEquals("0.00%", Fmt.percent(0.0))
    }
}
