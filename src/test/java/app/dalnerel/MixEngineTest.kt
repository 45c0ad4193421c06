package app.dalnerel

import app.dalnerel.color.ColorMath
import app.dalnerel.color.EnginePigment
import app.dalnerel.color.MixComponent
import app.dalnerel.color.MixEngine
import app.dalnerel.color.MixOutcome
import app.dalnerel.data.MixMode
import app.dalnerel.data.PigmentType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class MixEngineTest {
    private val white = EnginePigment(1, "White", 0xF7F7F2)
    private val palette = listOf(
        white, EnginePigment(2, "Black", 0x141414), EnginePigment(3, "Cyan", 0x00A3E0),
        EnginePigment(4, "Magenta", 0xC2185B), EnginePigment(5, "Yellow", 0xFFD100),
        EnginePigment(6, "Red", 0xC8102E), EnginePigment(7, "Blue", 0x0033A0),
    )

    private fun solve(target: Int, pigments: List<EnginePigment>, mode: MixMode) =
        MixEngine.solve(target, pigments, PigmentType.LIQUID, mode, 6.35)

    private fun success(outcome: MixOutcome) = (outcome as MixOutcome.Success).result

    private fun message(outcome: MixOutcome) = (outcome as MixOutcome.Error).message

    @Test fun opaqueMixIsMostlyWhiteAndFillsTheLoading() {
        val r = success(solve(0xA7C7E7, palette, MixMode.OPAQUE)) // pastel blue
        assertTrue("ΔE ${r.deltaE}", r.deltaE < 5)
        assertEquals(white, r.components.first().pigment)
        assertEquals(4.0, r.totalPercent, 0.01)
        assertEquals(r.deltaE, ColorMath.deltaE2000(ColorMath.toLab(r.predictedRgb), ColorMath.toLab(0xA7C7E7)), 0.5)
    }

    @Test fun translucentMixFindsAReachableColourWithoutWhite() {
        val target = MixEngine.previewTranslucent(
            listOf(MixComponent(palette[2], 0.3), MixComponent(palette[4], 0.2)), PigmentType.LIQUID, 6.35)
        val r = success(solve(target, palette, MixMode.TRANSLUCENT))
        assertTrue("ΔE ${r.deltaE}", r.deltaE < 2)
        assertTrue(r.components.none { it.pigment == white })
        assertEquals(listOf("Cyan", "Yellow"), r.components.map { it.pigment.name })
        assertEquals(0.3, r.components[0].percent, 0.02)
        assertEquals(0.2, r.components[1].percent, 0.02)
    }

    @Test fun unsolvablePalettesExplainWhy() {
        assertEquals("Add some liquid pigments in My Pigments first.", message(solve(0x2E86C1, emptyList(), MixMode.OPAQUE)))
        assertTrue(message(solve(0x2E86C1, palette.drop(1), MixMode.OPAQUE)).contains("white"))
        val whites = listOf(white, EnginePigment(8, "Snow", 0xFFFFFF))
        assertTrue(message(solve(0x2E86C1, whites, MixMode.TRANSLUCENT)).contains("colored pigments"))
    }
}
