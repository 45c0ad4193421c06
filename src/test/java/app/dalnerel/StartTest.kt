/*
 * Launches the app on a fresh install and checks the first-start path: the guide opens, closes
 * with back, and the starter pigment library is seeded. A second class starts from storage that
 * already holds the seeded flag and two user pigments. It checks that only the missing starters
 * are added beside them.
 */
package app.dalnerel

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.espresso.Espresso.pressBack
import app.dalnerel.data.AppDatabase
import app.dalnerel.data.Pigment
import app.dalnerel.data.PigmentType
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule(order = 0) val fresh = FreshInstall(guideSeen = false)
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Test fun firstStartSeedsTheLibraryAndOpensTheGuideOnce() {
        // With guideSeen false, the guide opens on top of Home.
        rule.waitForText("How to use")
        rule.onNodeWithText("Help").assertExists()
        pressBack()
        rule.onNodeWithText("Resin ColorCre8").assertExists()
        rule.onNodeWithText("No saved recipes yet").assertExists()
        rule.waitForText("32 shades active", substring = true)
        val byType = runBlocking { AppDatabase.get(rule.activity).pigmentDao().getAllOnce() }.groupingBy { it.type }.eachCount()
        // 11 liquids, 14 powders and 7 effects add up to the 32 shades counted above.
        assertEquals(mapOf(PigmentType.LIQUID to 11, PigmentType.POWDER to 14, PigmentType.EFFECT to 7), byType)
    }
}

@RunWith(RobolectricTestRunner::class)
class StarterMergeTest {
    @get:Rule(order = 0) val fresh = FreshInstall { ctx ->
        ctx.getSharedPreferences("app", 0).edit().putBoolean("seeded", true).commit()
        runBlocking {
            AppDatabase.get(ctx).pigmentDao().insertAll(listOf(
                Pigment(name = "black", brand = "Mine", type = PigmentType.LIQUID, rgb = 0x101010),
                Pigment(name = "Sea Glass", brand = "Mine", type = PigmentType.POWDER, rgb = 0x66AA99),
            ))
        }
    }
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Test fun oldSeededFlagMergesOnlyTheMissingStarters() {
        // 33 is the 2 user rows plus 31 starters: the starter liquid Black is skipped because
        // "black" already exists as a liquid, matched without regard to case.
        rule.waitForText("33 shades active", substring = true)
        rule.onNodeWithText("Help").assertDoesNotExist()
        val all = runBlocking { AppDatabase.get(rule.activity).pigmentDao().getAllOnce() }
        assertEquals(listOf("Mine"), all.filter { it.name.equals("black", true) && it.type == PigmentType.LIQUID }.map { it.brand })
        assertEquals(1, all.count { it.name == "Sea Glass" })
        // 10 of the 11 starter liquids remain, confirming that Black was the one skipped.
        assertEquals(10, all.count { it.type == PigmentType.LIQUID && it.brand != "Mine" })
    }
}
