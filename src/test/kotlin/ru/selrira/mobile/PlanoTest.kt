package ru.selrira.mobile

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.work.WorkManager
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import androidx.work.impl.WorkManagerImpl
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import ru.selrira.mobile.stubs.AndroidKeyStoreProvider
import ru.selrira.mobile.stubs.PlanoService

/** The shared harness: the app as Robolectric starts it, the stand-in key store and service. */
@RunWith(RobolectricTestRunner::class)
abstract class PlanoTest {
    lateinit var app: PlanoApplication
    val repo get() = app.repository

    @Before
    fun startApp() {
        AndroidKeyStoreProvider.install()
        service.reset()
        app = ApplicationProvider.getApplicationContext()
    }

    /**
     * WorkManager keeps one instance per process: its work is stopped and let end here, so that no
     * sync of this test touches the next one's store, and the next test's app starts its own.
     */
    @After
    fun forgetWorkManager() {
        app.scope.cancel()
        val work = WorkManager.getInstance(app)
        work.cancelAllWork()
        waitForWork { names -> names.all { work.getWorkInfosForUniqueWork(it).get().all { info -> info.state.isFinished } } }
        listOf("sDelegatedInstance", "sDefaultInstance").forEach {
            WorkManagerImpl::class.java.getDeclaredField(it).apply { isAccessible = true }.set(null, null)
        }
    }

    fun signIn(email: String = "anna@plano.test", password: String = email.substringBefore('@') + "-plano") =
        run { repo.login(service.origin, email, password) }

    /** What the service's site does for the same account: a session of its own. */
    fun browser(email: String = "anna@plano.test") = PlanoApi(PlanoApi.login(service.origin, email, email.substringBefore('@') + "-plano"))

    /** A stored session as a sign-in leaves it; port 9 on this machine refuses at once. */
    fun storeSession(origin: String = "https://localhost:9", verified: Long = System.currentTimeMillis()) =
        LocalStore(app).session(
            JSONObject().put("origin", origin).put("cookie", "session=test").put("csrf", "csrf")
                .put("organizationId", "org").put("user", JSONObject().put("id", "u1").put("name", "Анна"))
                .put("lastVerified", verified).put("lastSync", 0),
        )

    /** A connected network, told to everyone listening (WorkManager's constraint among them). */
    fun connect() {
        val manager = app.getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
        shadowOf(manager).networkCallbacks.forEach { it.onCapabilitiesChanged(manager.activeNetwork!!, capabilities); it.onAvailable(manager.activeNetwork!!) }
    }

    /** The network is lost: queued work waits for the next connect(). A sync under way ends first. */
    fun disconnect() {
        waitForWork { WorkManager.getInstance(app).getWorkInfosForUniqueWork("plano-sync").get().all { it.state.isFinished } }
        val manager = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, ShadowNetworkCapabilities.newInstance())
        shadowOf(manager).networkCallbacks.forEach { it.onLost(manager.activeNetwork!!) }
    }

    fun waitForWork(done: (List<String>) -> Boolean) {
        var tries = 0
        while (tries++ < 150 && !done(listOf("plano-sync", "plano-periodic"))) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(100)
        }
    }

    fun <T> run(block: suspend () -> T): T = runBlocking { block() }

    fun fails(block: suspend () -> Unit): String =
        runCatching { run(block) }.exceptionOrNull()?.message ?: throw AssertionError("no failure")

    companion object {
        /** One stand-in service for the run; the JVM trusts its certificate before any TLS call. */
        val service: PlanoService by lazy {
            PlanoService().start().also {
                val trust = it.writeTrust(File("target/plano-stub-test"), PlanoService.TRUST_PASSWORD)
                System.setProperty("javax.net.ssl.trustStore", trust.path)
                System.setProperty("javax.net.ssl.trustStorePassword", PlanoService.TRUST_PASSWORD)
            }
        }
    }
}
