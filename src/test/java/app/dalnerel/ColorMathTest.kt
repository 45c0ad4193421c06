package app.dalnerel

import app.dalnerel.color.ColorMath
import app.dalnerel.color.Lab
import org.junit.Assert.assertEquals
import org.junit.Test

class ColorMathTest {
    /** Pairs from Sharma, Wu and Dalal's CIEDE2000 test data (numbers are the table's pair ids). */
    @Test fun deltaE2000MatchesThePublishedPairs() {
        fun check(expected: Double, x: Lab, y: Lab) {
            assertEquals(expected, ColorMath.deltaE2000(x, y), 1e-4)
            assertEquals(expected, ColorMath.deltaE2000(y, x), 1e-4)
        }
        check(2.0425, Lab(50.0, 2.6772, -79.7751), Lab(50.0, 0.0, -82.7485)) // 1: blue, hue rotation
        check(2.3669, Lab(50.0, 0.0, 0.0), Lab(50.0, -1.0, 2.0)) // 7: one side achromatic
        check(7.1792, Lab(50.0, 2.49, -0.001), Lab(50.0, -2.49, 0.0009)) // 9: hue gap just under 180°
        check(7.2195, Lab(50.0, 2.49, -0.001), Lab(50.0, -2.49, 0.0011)) // 11: hue gap just over 180°
        check(27.1492, Lab(50.0, 2.5, 0.0), Lab(73.0, 25.0, -18.0)) // 17: hues across 0/360°
        check(1.2644, Lab(60.2574, -34.0099, 36.2677), Lab(60.4626, -34.1751, 39.4387)) // 25
    }

    @Test fun srgbRoundTripsAndClamps() {
        for (rgb in listOf(0x000000, 0xFFFFFF, 0x010203, 0x808080, 0x2E86C1, 0xC2185B, 0xFFD100)) {
            assertEquals(rgb, ColorMath.fromLinear(ColorMath.toLinear(rgb)))
        }
        assertEquals(0x00FF00, ColorMath.fromLinear(doubleArrayOf(-0.5, 1.7, 0.0)))
        val white = ColorMath.toLab(0xFFFFFF)
        assertEquals(100.0, white.l, 0.01)
        assertEquals(0.0, white.a, 0.01)
        assertEquals(0.0, white.b, 0.01)
    }

    @Test fun matchLabelHasThreeBands() {
        val labels = listOf(0.0, 1.99, 2.0, 4.99, 5.0, 40.0).map(ColorMath::matchLabel)
        assertEquals(labels[0], labels[1])
        assertEquals(labels[2], labels[3])
        assertEquals(labels[4], labels[5])
        assertEquals(3, labels.toSet().size)
    }
}
