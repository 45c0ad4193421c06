package app.dalnerel

import android.content.Context
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import app.dalnerel.data.AppDatabase
import org.junit.rules.ExternalResource

/**
 * Order-0 rule for a new install on each test. Robolectric keeps loaded classes between tests, so it
 * forgets the database in AppDatabase's static field and the application that AndroidViewModelFactory
 * keeps in its own (which would hand AppViewModel the previous test's files). It marks the guide seen
 * unless [guideSeen] is false, then runs [prepare], all before MainActivity starts.
 */
class FreshInstall(private val guideSeen: Boolean = true, private val prepare: (Context) -> Unit = {}) : ExternalResource() {
    override fun before() {
        (staticField(AppDatabase::class.java, "INSTANCE") as AppDatabase?)?.close()
        staticField(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance")
        val ctx: Context = ApplicationProvider.getApplicationContext()
        ctx.getSharedPreferences("app", 0).edit().putBoolean("guideSeen", guideSeen).commit()
        prepare(ctx)
    }

    /** Returns a private static field's value and sets it to null. */
    private fun staticField(owner: Class<*>, name: String): Any? =
        owner.getDeclaredField(name).apply { isAccessible = true }.let { f -> f.get(null).also { f.set(null, null) } }
}
