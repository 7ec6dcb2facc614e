package ru.selrira.mobile

import android.util.Base64
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.time.ZoneOffset
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class CoreTest : PlanoTest() {
    private fun note(vararg pairs: Pair<String, Any?>) = noteBody(JSONObject().apply { pairs.forEach { put(it.first, it.second) } })

    @Test
    fun mergeKeepsLocalAndRemoteEditsAndReportsConflicts() {
        val base = note("title" to "A", "description" to "d", "priority" to "medium")
        val local = note("title" to "B", "description" to "d", "priority" to "medium")
        val remote = note("title" to "A", "description" to "remote", "priority" to "medium")
        val merged = mergeNote(base, local, remote)
        assertEquals(listOf<String>(), merged.conflicts)
        assertEquals("B", merged.data.text("title"))
        assertEquals("remote", merged.data.text("description"))
        val clash = mergeNote(base, local, note("title" to "C", "description" to "d"))
        assertEquals(listOf("title"), clash.conflicts)
        assertEquals("C", clash.data.text("title"))
    }

    @Test
    fun noteBodyFillsDefaultsAndNormalizedNoteKeepsOtherKeys() {
        val body = noteBody(JSONObject().put("private_text", "p").put("due_date", "2026-12-20T10:00:00Z"))
        assertEquals("task", body.text("kind"))
        assertEquals("inbox", body.text("bucket"))
        assertEquals("medium", body.text("priority"))
        assertEquals("p", body.text("privateText"))
        assertEquals("2026-12-20", body.text("dueDate"))
        assertTrue(body.isNull("focusDay"))
        assertEquals(0, body.getJSONArray("checklist").length())
        val normal = normalizedNote(JSONObject().put("id", "n1").put("title", "T"))
        assertEquals("n1", normal.text("id"))
        assertEquals("inbox", normal.text("bucket"))
    }

    @Test
    fun modifiedLabelPrefersLocalEditAndSkipsBadTimes() {
        val note = JSONObject().put("_localUpdatedAt", "2026-12-16T09:30:00Z").put("updated_at", "2020-01-01T00:00:00Z")
        assertEquals("Изменено 16.12.2026 в 09:30", noteModifiedLabel(note, ZoneOffset.UTC))
        assertEquals("", noteModifiedLabel(JSONObject().put("updated_at", "вчера"), ZoneOffset.UTC))
    }

    @Test
    fun originNeedsHttpsWithoutPathOrQuery() {
        assertEquals("https://plano.example", PlanoApi.origin(" https://plano.example/ "))
        listOf("http://plano.example", "https://plano.example/app", "https://plano.example?x=1").forEach {
            assertTrue(it, runCatching { PlanoApi.origin(it) }.isFailure)
        }
    }

    @Test
    fun saveNoteRefusesBadInput() {
        storeSession()
        val checklist = JSONArray().apply { repeat(101) { put(JSONObject().put("text", "п$it")) } }
        assertEquals("Введите название до 300 символов", fails { repo.saveNote(null, note("title" to " ")) })
        assertEquals("Введите название до 300 символов", fails { repo.saveNote(null, note("title" to "x".repeat(301))) })
        assertEquals("До 100 пунктов чек-листа, до 500 символов каждый", fails { repo.saveNote(null, note("title" to "T", "checklist" to checklist)) })
        assertEquals("Проверьте дату: ГГГГ-ММ-ДД", fails { repo.saveNote(null, note("title" to "T", "dueDate" to "31.12.2026")) })
        assertTrue(repo.state.value.notes.isEmpty())
    }

    @Test
    fun discardDropsQueuedWorkAndMayKeepACopy() {
        storeSession()
        val first = run { repo.saveNote(null, note("title" to "Черновик")) }
        run { repo.discard(first, keepCopy = false) }
        assertTrue(repo.state.value.notes.isEmpty())
        assertTrue(repo.state.value.outbox.isEmpty())
        val second = run { repo.saveNote(null, note("title" to "План")) }
        run { repo.discard(second, keepCopy = true) }
        val notes = repo.state.value.notes
        assertEquals(listOf("План — копия"), notes.map { it.text("title") })
        assertFalse(notes.single().text("_key") == second)
        assertEquals(listOf("create"), repo.state.value.outbox.map { it.type })
    }

    @Test
    fun localCopyIsSealedOnDisk() {
        storeSession()
        run { repo.saveNote(null, note("title" to "Секретный план", "privateText" to "пароль от сейфа")) }
        val files = app.getDatabasePath("plano-private.db").parentFile!!.listFiles()!!
        val disk = files.joinToString("") { String(it.readBytes(), Charsets.ISO_8859_1) }
        assertFalse(disk.contains("Секретный план".toByteArray().toString(Charsets.ISO_8859_1)))
        assertFalse(disk.contains("privateText"))
        val stored = LocalStore(app).readableDatabase.rawQuery("SELECT payload FROM cache", null).use { it.moveToFirst(); it.getString(0) }
        assertFalse(String(Base64.decode(stored, Base64.DEFAULT)).contains("privateText"))
        run { repo.load() }
        assertEquals("пароль от сейфа", repo.state.value.notes.single().text("privateText"))
    }

    @Test
    fun startSchedulesPeriodicSync() {
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("plano-periodic").get()
        assertEquals(WorkInfo.State.ENQUEUED, work.single().state)
    }
}
