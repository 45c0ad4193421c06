package app.dalnerel

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import app.dalnerel.data.AppDatabase
import org.junit.rules.ExternalResource

/**
 * Order-0 rule: forgets the database that a previous test left in AppDatabase's static field (Robolectric
 * keeps loaded classes between tests), then runs [prepare] before MainActivity starts.
 */
class FreshInstall(private val prepare: (Context) -> Unit = {}) : ExternalResource() {
    override fun before() {
        val field = AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
        (field.get(null) as AppDatabase?)?.close()
        field.set(null, null)
        prepare(ApplicationProvider.getApplicationContext())
    }
}
