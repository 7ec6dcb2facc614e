package ru.selrira.mobile

import android.content.Context
import android.net.ConnectivityManager
import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SyncTest : PlanoTest() {
    /**
     * A getter, so every use reads the latest snapshot instead of one taken when the test was
     * built.
     */
    private val state get() = repo.state.value
    /**
     * Throws if no note has the title, which fails the test.
     */
    private fun note(title: String) = state.notes.first { it.text("title") == title }
    /**
     * A Pair with a null value removes that key, because org.json's put with null removes the
     * mapping.
     */
    private fun edited(note: JSONObject, vararg pairs: Pair<String, Any?>) =
        noteBody(note).apply { pairs.forEach { put(it.first, it.second) } }

    @Test
    fun noteSavedOfflineIsQueuedThenSentBySync() {
        signIn()
        assertTrue(run { repo.sync() })
        assertEquals("Идеи для рассылки", note("Идеи для рассылки").text("title"))
        // The original network info is kept so it can be restored after the offline save.
        val manager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = manager.activeNetworkInfo
        val connectivity = shadowOf(manager)
        connectivity.setActiveNetworkInfo(null)
        val key = run { repo.saveNote(null, noteBody(JSONObject().put("title", "Купить бумагу"))) }
        // One offline save is expected to give exactly one "create" entry under the returned key.
        assertEquals("Сохранено на устройстве. Отправим после подключения", state.message)
        assertEquals(listOf(key to "create"), state.outbox.map { it.key to it.type })
        connectivity.setActiveNetworkInfo(network)
        assertTrue(run { repo.sync() })
        assertTrue(state.outbox.isEmpty())
        val remoteId = note("Купить бумагу").text("_remoteId")
        // Reads the note back through a browser session to confirm that sync created it on the
        // server.
        assertEquals("Купить бумагу", (browser().call("/notebook/notes/$remoteId") as JSONObject).text("title"))
    }

    @Test
    fun updateMergesThreeWaysAndAConflictBlocksItsKey() {
        signIn(); run { repo.sync() }
        val local = note("Идеи для рассылки")
        val remoteId = local.text("_remoteId")
        val site = browser()
        // Reads the server copy first and sends its version, so the edit passes the server's
        // version check.
        fun siteEdit(vararg pairs: Pair<String, Any?>) {
            val current = site.call("/notebook/notes/$remoteId") as JSONObject
            site.call("/notebook/notes/$remoteId", "PUT", edited(current, *pairs).put("version", current.getInt("version")))
        }
        // Different fields on each side: the site sets description and the phone sets title, and
        // after sync both are expected to survive as ("Идеи на январь", "С сайта").
        siteEdit("description" to "С сайта")
        run { repo.saveNote(local.text("_key"), edited(local, "title" to "Идеи на январь")) }
        run { repo.sync() }
        assertEquals("Идеи на январь" to "С сайта", note("Идеи на январь").let { it.text("title") to it.text("description") })
        // Now both sides change title: the first outbox entry is expected to become a conflict
        // naming "title", and the second save of the same key to stay pending behind it.
        siteEdit("title" to "Сайт")
        val mine = note("Идеи на январь")
        run { repo.saveNote(mine.text("_key"), edited(mine, "title" to "Телефон")) }
        run { repo.saveNote(mine.text("_key"), edited(mine, "title" to "Телефон", "priority" to "high")) }
        run { repo.sync() }
        assertEquals(listOf("conflict", "pending"), state.outbox.map { it.status })
        assertTrue(state.outbox.first().problem.contains("title"))
        // Another sync leaves both entries queued, and the server keeps the site's title.
        run { repo.sync() }
        assertEquals(2, state.outbox.size)
        assertEquals("Сайт", (site.call("/notebook/notes/$remoteId") as JSONObject).text("title"))
    }

    @Test
    fun assignActionAndCommentReachTheServiceOnce() {
        signIn(); run { repo.sync() }
        // Queues an assignment, an action and a comment, which one sync is expected to send in
        // full.
        run { repo.assign(note("Идеи для рассылки").text("_key"), "u-boris", "2027-01-10", true) }
        run { repo.assignmentAction("a-report", "start", "Начинаю") }
        run { repo.comment("a-report", "Готово наполовину") }
        run { repo.sync() }
        assertTrue(state.outbox.isEmpty())
        val sent = state.assignments.first { it.text("recipient_id") == "u-boris" }
        assertEquals(listOf("sent", "2027-01-10", "Анна Смирнова"), listOf(sent.text("state"), sent.text("due_date"), sent.text("sender_name")))
        val report = state.assignments.first { it.text("id") == "a-report" }
        assertEquals("doing", report.text("state"))
        assertEquals(2, report.getJSONArray("comments").length())
        val boris = browser("boris@plano.test")
        // Sends the same operation id "op-1" twice: both answers are expected to be identical, and
        // the comment count to grow only once, from 2 to 3.
        val body = JSONObject().put("action", "comment").put("comment", "Жду").put("version", report.getInt("version"))
        val first = boris.call("/notebook/assignments/a-report/action", "POST", body, "op-1") as JSONObject
        val again = boris.call("/notebook/assignments/a-report/action", "POST", body, "op-1") as JSONObject
        assertEquals(first.toString(), again.toString())
        assertEquals(3, first.getJSONArray("comments").length())
        // A start from Boris is expected to be refused with 403 even with the fresh version;
        // body.put changes the shared body in place.
        assertEquals(403, runCatching { boris.call("/notebook/assignments/a-report/action", "POST", body.put("action", "start").put("version", first.getInt("version"))) }
            .exceptionOrNull().let { (it as ApiFailure).status })
    }

    @Test
    fun forcedRefreshDoesNotWaitBehindAFailedSync() {
        signIn()
        val store = LocalStore(app)
        val origin = store.session()!!.text("origin")
        // Points the session at another origin; the wait below expects the unique work
        // "plano-sync" to have run at least once and be queued again, that is, rescheduled after a
        // failed run.
        store.session(store.session()!!.put("origin", "https://localhost:9"))
        connect()
        waitForWork { WorkManager.getInstance(app).getWorkInfosForUniqueWork("plano-sync").get().any { it.runAttemptCount > 0 && it.state == WorkInfo.State.ENQUEUED } }
        // The real origin is restored before the forced sync, so only the wait behind the retry is
        // being tested.
        store.session(store.session()!!.put("origin", origin))
        browser().call("/notebook/notes", "POST", noteBody(JSONObject().put("title", "С сайта после сбоя")))
        scheduleSync(app, true)
        waitForWork { state.notes.any { it.text("title") == "С сайта после сбоя" } }
        assertTrue(state.notes.any { it.text("title") == "С сайта после сбоя" })
    }

    @Test
    fun siteSignInChecksTheDeviceAndCanBeCancelled() {
        run { repo.beginBrowserLogin(service.origin) }
        run { repo.cancelBrowserLogin() }
        assertNull(state.browserLogin)
        // Finishing is expected to fail after a cancel, and again while the new request is still
        // unapproved.
        assertFalse(run { repo.finishBrowserLogin() })
        val url = run { repo.beginBrowserLogin(service.origin) }
        val request = state.browserLogin!!.text("requestId")
        // The page address carries only the request id, while polling needs the verifier that the
        // device keeps.
        assertTrue(url.endsWith("/mobile-connect.html?request=$request"))
        assertFalse(run { repo.finishBrowserLogin() })
        // A verifier of "00" does not hash to this device's challenge, so 403 is expected.
        val wrong = runCatching { PlanoApi.browserCall(service.origin, "poll", JSONObject().put("requestId", request).put("verifier", "00")) }
        assertEquals(403, (wrong.exceptionOrNull() as ApiFailure).status)
        PlanoApi.browserCall(service.origin, "approve", JSONObject().put("request", request).put("email", "anna@plano.test").put("password", "anna-plano"))
        assertTrue(run { repo.finishBrowserLogin() })
        assertEquals("u-anna", state.user!!.text("id"))
        assertTrue(run { repo.sync() })
        assertTrue(state.projects.isNotEmpty())
    }

    @Test
    fun staleSessionHidesTheCacheAndAnotherAccountIsRefused() {
        signIn(); run { repo.sync() }
        run { repo.saveNote(null, noteBody(JSONObject().put("title", "Не отправлено"))) }
        val store = LocalStore(app)
        // lastVerified is set 8 days back, 8 × 24 × 60 × 60 × 1000 = 691,200,000 ms, computed as a
        // Long through 8L; reloading is expected to lock and hide the cache.
        store.session(store.session()!!.put("lastVerified", System.currentTimeMillis() - 8L * 24 * 60 * 60 * 1000))
        run { repo.load() }
        assertTrue(state.locked)
        assertTrue(state.notes.isEmpty() && state.projects.isEmpty() && state.outbox.isEmpty())
        // While locked, saving gives this message and signing in as another account is refused.
        assertEquals("Подтвердите вход через интернет", fails { repo.saveNote(null, noteBody(JSONObject().put("title", "x"))) })
        assertTrue(fails { repo.login(service.origin, "boris@plano.test", "boris-plano") }.startsWith("Сначала выйдите"))
        assertTrue(state.locked)
        // Signing in as Anna again is expected to unlock and bring back the unsent note with its
        // queued create.
        signIn()
        assertFalse(state.locked)
        assertEquals(listOf("create"), state.outbox.map { it.type })
        assertTrue(state.notes.any { it.text("title") == "Не отправлено" })
    }

    @Test
    fun logoutEmptiesTheLocalCopy() {
        signIn(); run { repo.sync() }
        run { repo.saveNote(null, noteBody(JSONObject().put("title", "Черновик"))) }
        run { repo.logout() }
        assertNull(state.user)
        assertTrue(state.notes.isEmpty() && state.outbox.isEmpty())
        val store = LocalStore(app)
        assertNull(store.session())
        // Checks the stored data as well as the in-memory state.
        assertTrue(store.records("note").isEmpty() && store.records("project").isEmpty() && store.pending().isEmpty())
    }
}
