/*
 * Seeds two saved recipes before the activity starts, then drives the Home list and the recipe
 * detail screen through Compose semantics. The FreshInstall rule runs first (order 0), so both
 * rows exist when MainActivity, launched by the order 1 rule, first reads the database. The detail
 * checks trace the stored item percentages through batch size and unit. The note and delete checks
 * read the database directly or wait for the list to change, because those writes land
 * asynchronously.
 */
package app.dalnerel

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.espresso.Espresso.pressBack
import app.dalnerel.data.AppDatabase
import app.dalnerel.data.MeasureUnit
import app.dalnerel.data.MixMode
import app.dalnerel.data.PigmentType
import app.dalnerel.data.Recipe
import app.dalnerel.data.RecipeItem
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 8 and 9: saved recipes on Home, and a recipe's detail. */
@RunWith(RobolectricTestRunner::class)
class RecipesTest {
    /**
     * Encoded once and shared by both recipes; Magenta carries its own gramsPerDrop while Cyan
     * keeps the default.
     */
    private val items = Json.encodeToString(listOf(
        RecipeItem(name = "Cyan", rgb = 0x00A3E0, percent = 2.0),
        RecipeItem(name = "Magenta", rgb = 0xC2185B, percent = 1.0, gramsPerDrop = 0.05),
    ))

    /**
     * Only name and createdAt vary, so Home's order can be tested by timestamp alone.
     */
    private fun recipe(name: String, createdAt: Long) = Recipe(
        name = name, pigmentType = PigmentType.LIQUID, mode = MixMode.OPAQUE, thicknessMm = 6.35, batchGrams = 100.0,
        unit = MeasureUnit.DROPS, targetRgb = 0x6A5ACD, predictedRgb = 0x6A5ACD, deltaE = 1.0, itemsJson = items, createdAt = createdAt,
    )

    @get:Rule(order = 0) val fresh = FreshInstall { ctx ->
        runBlocking { AppDatabase.get(ctx).recipeDao().run { insert(recipe("Older", 1_000)); insert(recipe("Newer", 2_000)) } }
    }
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * A smaller top means higher on screen, so comparing tops checks list order.
     */
    private fun top(text: String) = rule.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    @Test fun homeListsNewestFirstAndOpensOne() {
        rule.waitForText("Older")
        // Newer has createdAt 2000 against 1000 for Older, so it must sit above.
        assertTrue(top("Newer") < top("Older"))
        rule.onNodeWithText("Older").performClick()
        rule.waitForText("Batch size")
        rule.onNodeWithText("Older").assertExists()
    }

    @Test fun detailRescalesSwitchesUnitsKeepsNotesAndDeletes() {
        rule.waitForText("Newer")
        rule.onNodeWithText("Newer").performClick()
        // At 100 g, Cyan's 2% is 2 g, shown as 50 drops at 0.04 g each, and Magenta's 1% is 1 g at
        // 0.05 g per drop, which is 20 drops.
        rule.waitForText("50 drops")
        rule.onNodeWithText("20 drops").assertExists()
        // 200 g doubles both amounts: 4 g and 2 g give 100 and 40 drops, and show as 4.00 g and
        // 2.00 g once Grams is chosen.
        rule.onNodeWithText("Amount").performTextReplacement("200")
        rule.onNodeWithText("100 drops").assertExists()
        rule.onNodeWithText("40 drops").assertExists()
        rule.onNodeWithText("Grams").performScrollTo().performClick()
        rule.onNodeWithText("4.00 g").assertExists()
        rule.onNodeWithText("2.00 g").assertExists()

        rule.onNodeWithText("Notes").performTextInput("Stir slowly")
        rule.mainClock.advanceTimeBy(1_000)
        // Polls the stored rows rather than the screen, so the back press below cannot leave
        // before the note is persisted.
        rule.waitUntil(10_000) { runBlocking { AppDatabase.get(rule.activity).recipeDao().observeAll().first() }.any { it.notes == "Stir slowly" } }
        pressBack()
        rule.onNodeWithText("Newer").performClick()
        rule.waitForText("Stir slowly")

        rule.onNodeWithText("Delete").performClick()
        rule.onNodeWithText("Delete recipe?").assertExists()
        // Both the screen button and the dialog's confirm button read Delete, so the match is
        // narrowed to the one inside the dialog.
        rule.onNode(hasText("Delete") and hasAnyAncestor(isDialog())).performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Newer").fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithText("Older").assertExists()
    }
}
