package app.dalnerel

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import app.dalnerel.color.ColorMath
import app.dalnerel.color.MixOutcome
import app.dalnerel.data.AppDatabase
import app.dalnerel.data.MeasureUnit
import app.dalnerel.data.PigmentType
import app.dalnerel.ui.AppViewModel
import app.dalnerel.ui.components.Fmt
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 5 to 7: set up a new mix, calculate it, read and save the result. */
@RunWith(RobolectricTestRunner::class)
class MixTest {
    @get:Rule(order = 0) val fresh = FreshInstall()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private val dao get() = AppDatabase.get(rule.activity).pigmentDao()

    @Before fun openNewMix() {
        rule.waitForText("32 shades active", substring = true)
        rule.onNodeWithText("New mix", useUnmergedTree = true).performClick()
    }

    private fun field(label: String) = rule.onNodeWithText(label).performScrollTo()

    private fun calculate() = rule.onNodeWithText("Calculate recipe").performScrollTo().performClick()

    private fun shows(text: String) = assertTrue(text, rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty())

    @Test fun opaqueLiquidMixGivesDropsPerPigmentAndSaves() {
        field("Hex").performTextReplacement("#7FB2E5")
        field("Total volume (ml)").performTextReplacement("250")
        calculate()
        rule.waitForText("Adjust", timeoutMs = 30_000)
        val result = (ViewModelProvider(rule.activity)[AppViewModel::class.java].outcome.value as MixOutcome.Success).result
        assertTrue(result.components.first().pigment.name == "White")
        shows(ColorMath.matchLabel(result.deltaE))
        result.components.forEach { c ->
            shows(c.pigment.name)
            shows(Fmt.amount(c.percent * 2.5, MeasureUnit.DROPS, 0.04))
        }

        rule.onNodeWithText("Save recipe").performScrollTo().performClick()
        rule.onNodeWithText("Name").performTextInput("Sky")
        rule.onNodeWithText("Notes").performTextInput("first pour")
        rule.onNodeWithText("Save").performClick()
        rule.waitForText("For 250 g (8.8 oz)")
        rule.onNodeWithText("Sky").assertExists()
        rule.onNode(hasText("Notes") and hasText("first pour")).assertExists()
    }

    @Test fun effectOnBlackBaseUsesTheCalibratedBlackAtTwoPercent() {
        runBlocking { dao.getByType(PigmentType.LIQUID).first { it.name == "Black" }.let { dao.update(it.copy(gramsPerDrop = 0.05)) } }
        field("Blue → Red").performClick()
        calculate()
        rule.waitForText("Adjust", timeoutMs = 30_000)
        rule.onNodeWithText("Your target").assertDoesNotExist()
        rule.onNodeWithText("Color-shift: Blue → Red").assertExists()
        rule.onNodeWithText("Black").assertExists()
        rule.onNodeWithText("40 drops").assertExists()
        rule.onNodeWithText("≈ 2.00 g · 2.00% of resin").assertExists()
        rule.onNodeWithText("Save recipe").performScrollTo().performClick()
        rule.onNodeWithText("Cancel").performClick()
        rule.onNodeWithText("Name").assertDoesNotExist()
    }

    @Test fun translucentMixAtACustomThicknessShowsDepthPreviews() {
        field("Translucent").performClick()
        field("Custom").performClick()
        field("Thickness (inches)").performTextInput("0.75")
        calculate()
        rule.waitForText("How this mix looks at other depths", timeoutMs = 30_000)
        rule.onNodeWithText("2\"").assertExists()
    }

    @Test fun badBatchBlocksAndMissingWhiteExplainsAndLeadsToPigments() {
        field("Total volume (ml)").performTextReplacement("0")
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.Error)).assertExists()
        rule.onNodeWithText("Calculate recipe").assertIsNotEnabled()
        field("Total volume (ml)").performTextReplacement("100")
        rule.onNodeWithText("Calculate recipe").assertIsEnabled()

        runBlocking { dao.delete(dao.getByType(PigmentType.POWDER).first { it.name == "White Mica" }) }
        field("Powder").performClick()
        calculate()
        rule.waitForText("Opaque mode needs a white powder pigment", substring = true, timeoutMs = 30_000)
        rule.onNodeWithText("My Pigments").performClick()
        rule.onNodeWithText("Pigments").assertExists()
    }
}
