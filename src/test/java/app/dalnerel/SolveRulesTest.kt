/*
 * Runs the real AppViewModel inside MainActivity against the seeded pigment library and checks the
 * rules it layers on MixEngine results. Each solve applies a setup change and calls calculate on
 * the UI thread. It then waits for the completion callback and reads the outcome the view model
 * holds. The tests compare component lists, percent totals and error messages, not colors.
 */
package app.dalnerel

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.ViewModelProvider
import app.dalnerel.color.MixEngine
import app.dalnerel.color.MixOutcome
import app.dalnerel.data.AppDatabase
import app.dalnerel.data.MeasureUnit
import app.dalnerel.data.MixMode
import app.dalnerel.data.PigmentType
import app.dalnerel.data.Recipe
import app.dalnerel.ui.AppViewModel
import app.dalnerel.ui.MixSetup
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules AppViewModel adds around MixEngine: printer mode, effects, the black base, stored items. */
@RunWith(RobolectricTestRunner::class)
class SolveRulesTest {
    @get:Rule(order = 0) val fresh = FreshInstall()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Resolved from the activity's ViewModelStore on each access, which yields the same instance
     * for the activity's lifetime.
     */
    private val vm get() = ViewModelProvider(rule.activity)[AppViewModel::class.java]
    private val dao get() = AppDatabase.get(rule.activity).pigmentDao()
    /**
     * Id of the first seeded effect pigment.
     */
    private val effectId get() = runBlocking { dao.getByType(PigmentType.EFFECT) }.first().id

    /**
     * The starter library must be seeded before any solve can pick pigments.
     */
    @Before fun waitForTheStarters() = rule.waitForText("32 shades active", substring = true)

    private fun solve(change: (MixSetup) -> MixSetup): MixOutcome {
        var done = false
        // Both calls run on the UI thread, and done flips only in calculate's callback.
        rule.runOnUiThread { vm.updateSetup(change); vm.calculate { done = true } }
        // Idles Compose on each poll so the callback's work can proceed, for up to 30 s.
        rule.waitUntil(30_000) { rule.waitForIdle(); done }
        return vm.outcome.value!!
    }

    @Test fun printerModeIsTheLiquidMixAtOneAndAHalfPercentWithoutWhitesUnderATwoPercentCap() {
        val navy = 0x1F3F7F
        val epoxy = (solve { it.copy(targetRgb = navy) } as MixOutcome.Success).result
        // Printer mode is requested with powder and an effect, yet the result is expected to reuse
        // the liquid epoxy dyes, drop every white, add no effect and cap at 2%.
        val printer = (solve { it.copy(pigmentType = PigmentType.POWDER, forPrinter = true, effectId = effectId) } as MixOutcome.Success).result
        val (whites, dyes) = epoxy.components.partition { MixEngine.isWhite(it.pigment.rgb) }
        assertEquals(listOf("White"), whites.map { it.pigment.name })
        assertEquals(dyes.map { it.pigment.name }, printer.components.map { it.pigment.name })
        // Each dye's percent scales by 1.5/4.0, so 2.0% in the epoxy mix becomes 0.75%.
        dyes.zip(printer.components).forEach { (e, p) -> assertEquals(e.percent * 1.5 / 4.0, p.percent, 1e-9) }
        assertEquals(printer.components.sumOf { it.percent }, printer.totalPercent, 1e-9)
        assertEquals(2.0, printer.maxPercent, 0.0)
        // solvedEffect stays null, so the chosen effect plays no part in printer mode.
        assertNull(vm.solvedEffect)
    }

    @Test fun effectAddsOnePercentAndItsBlackBaseNeedsABlack() {
        val r = (solve { it.copy(effectId = effectId, effectBlackBase = false) } as MixOutcome.Success).result
        // Without the black base, the effect adds exactly 1 percent on top of the components.
        assertEquals(r.components.sumOf { it.percent } + 1.0, r.totalPercent, 1e-9)
        // With the seeded liquid Black removed, the black-base request is expected to fail with
        // the message below.
        runBlocking { dao.delete(dao.getByType(PigmentType.LIQUID).first { it.name == "Black" }) }
        val error = solve { it.copy(effectBlackBase = true) } as MixOutcome.Error
        assertEquals("A color-shift mix needs a black liquid pigment for the base. Add one in My Pigments.", error.message)
    }

    @Test fun storedItemsSurviveUnknownKeysAndMalformedJsonGivesNone() {
        val recipe = Recipe(
            name = "r", pigmentType = PigmentType.LIQUID, mode = MixMode.OPAQUE, thicknessMm = 6.35, batchGrams = 100.0,
            unit = MeasureUnit.DROPS, targetRgb = 0, predictedRgb = 0, deltaE = 0.0, itemsJson = "not json",
        )
        // Unparseable JSON yields an empty list rather than an exception.
        assertEquals(emptyList<Any>(), vm.itemsOf(recipe))
        // The extra addedLater key is ignored and the known fields still decode.
        val withExtra = """[{"name":"Cyan","rgb":41952,"percent":2.0,"addedLater":true}]"""
        assertEquals(listOf("Cyan"), vm.itemsOf(recipe.copy(itemsJson = withExtra)).map { it.name })
    }
}
