/*
 * Writes an old-schema SQLite file with raw SQL before MainActivity starts, so Room meets it on
 * first open and must migrate rather than create. The old recipe appearing on Home signals that
 * opening has finished. The test then reads the schema version and both rows through the DAOs.
 */
package app.dalnerel

import android.database.sqlite.SQLiteDatabase
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import app.dalnerel.data.AppDatabase
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 10: a version 1 database (no shiftRgb, buyUrl or forPrinter) opens at version 4 with its rows. */
@RunWith(RobolectricTestRunner::class)
class UpgradeTest {
    @get:Rule(order = 0) val fresh = FreshInstall { ctx ->
        val file = ctx.getDatabasePath("dalnerel.db").apply { parentFile?.mkdirs() }
        // use closes the raw connection, so Room opens the file alone.
        SQLiteDatabase.openOrCreateDatabase(file, null).use { old ->
            old.execSQL("CREATE TABLE pigments (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, name TEXT NOT NULL, brand TEXT NOT NULL, type TEXT NOT NULL, rgb INTEGER NOT NULL, gramsPerDrop REAL NOT NULL, createdAt INTEGER NOT NULL)")
            old.execSQL("CREATE TABLE recipes (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, name TEXT NOT NULL, notes TEXT NOT NULL, pigmentType TEXT NOT NULL, mode TEXT NOT NULL, thicknessMm REAL NOT NULL, batchGrams REAL NOT NULL, unit TEXT NOT NULL, targetRgb INTEGER NOT NULL, predictedRgb INTEGER NOT NULL, deltaE REAL NOT NULL, itemsJson TEXT NOT NULL, createdAt INTEGER NOT NULL)")
            old.execSQL("INSERT INTO pigments (name, brand, type, rgb, gramsPerDrop, createdAt) VALUES ('Old Blue', 'Mine', 'LIQUID', 1193046, 0.05, 1)")
            old.execSQL("INSERT INTO recipes (name, notes, pigmentType, mode, thicknessMm, batchGrams, unit, targetRgb, predictedRgb, deltaE, itemsJson, createdAt) VALUES ('Old Teal', 'kept', 'LIQUID', 'OPAQUE', 6.35, 100.0, 'DROPS', 1193046, 1193046, 1.5, '[]', 1)")
            // Setting the SQLite user version is what marks the file as version 1 for Room's
            // migration.
            old.version = 1
        }
    }
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Test fun versionOneOpensAtFourWithItsRows() {
        // The old recipe on Home shows the database has been opened and migrated.
        rule.waitForText("Old Teal")
        val db = AppDatabase.get(rule.activity)
        assertEquals(4, db.openHelper.readableDatabase.version)
        val pigment = runBlocking { db.pigmentDao().getAllOnce() }.single { it.name == "Old Blue" }
        // The original values survive, while the columns missing from version 1 read as null.
        assertEquals(listOf("Mine", 0.05, null, null), listOf(pigment.brand, pigment.gramsPerDrop, pigment.shiftRgb, pigment.buyUrl))
        val recipe = runBlocking { db.recipeDao().observeAll().first() }.single()
        // forPrinter, absent in version 1, reads as false.
        assertEquals(listOf("Old Teal", "kept", false), listOf(recipe.name, recipe.notes, recipe.forPrinter))
    }
}
