/*
 * Creates the single Room database at schema version 4 that holds pigments and recipes, and
 * exposes one DAO for each table. get() builds one instance for the whole process under a lock. It
 * registers the three step migrations, so version 1, 2 or 3 files are upgraded in place by adding
 * columns. A version with no migration path is recreated empty.
 */
package app.dalnerel.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(entities = [Pigment::class, Recipe::class], version = 4, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun pigmentDao(): PigmentDao
    abstract fun recipeDao(): RecipeDao

    companion object {
        /**
         * Volatile so that a thread reading outside the lock sees a fully built instance; it is
         * written only inside get's synchronized block.
         */
        @Volatile private var INSTANCE: AppDatabase? = null

        // Schema 1 -> 2: add nullable shiftRgb column to pigments.
        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE pigments ADD COLUMN shiftRgb INTEGER")
            }
        }

        // Schema 2 -> 3: add nullable buyUrl column to pigments.
        private val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE pigments ADD COLUMN buyUrl TEXT")
            }
        }

        // Schema 3 -> 4: add forPrinter flag to recipes, defaulting to false.
        private val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // The DEFAULT lets SQLite add a NOT NULL column to existing rows, which all become
                // false.
                db.execSQL("ALTER TABLE recipes ADD COLUMN forPrinter INTEGER NOT NULL DEFAULT 0")
            }
        }

        /**
         * Double-checked locking: the outer check skips the lock once the database is built, and
         * the inner check stops two racing callers from each building one; applicationContext
         * keeps no Activity alive.
         */
        fun get(context: Context): AppDatabase = INSTANCE ?: synchronized(this) {
            INSTANCE ?: Room.databaseBuilder(
                context.applicationContext,
                AppDatabase::class.java,
                "dalnerel.db",
            )
                .addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4)
                // Any unmigrated older version wipes rather than failing to open.
                .fallbackToDestructiveMigration()
                .build()
                .also { INSTANCE = it }
        }
    }
}
