package ru.selrira.mobile

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.selrira.mobile.stubs.AndroidKeyStoreProvider

/** The shared harness: the app as Robolectric starts it, with the stand-in key store. */
@RunWith(RobolectricTestRunner::class)
abstract class PlanoTest {
    lateinit var app: PlanoApplication
    val repo get() = app.repository

    @Before
    fun startApp() {
        AndroidKeyStoreProvider.install()
        app = ApplicationProvider.getApplicationContext()
    }

    /** A stored session as a sign-in leaves it; port 9 on this machine refuses at once. */
    fun storeSession(origin: String = "https://localhost:9", verified: Long = System.currentTimeMillis()) =
        LocalStore(app).session(
            JSONObject().put("origin", origin).put("cookie", "session=test").put("csrf", "csrf")
                .put("organizationId", "org").put("user", JSONObject().put("id", "u1").put("name", "Анна"))
                .put("lastVerified", verified).put("lastSync", 0),
        )

    fun <T> run(block: suspend () -> T): T = runBlocking { block() }

    fun fails(block: suspend () -> Unit): String =
        runCatching { run(block) }.exceptionOrNull()?.message ?: throw AssertionError("no failure")
}
