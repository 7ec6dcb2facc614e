/*
 * Keeps a local copy of a notes service's data and a queue of pending changes, and exposes both as
 * one StateFlow snapshot. Edit methods check input, write the note and a queued operation to
 * LocalStore, publish, and schedule a sync. sync verifies the session, checks the protocol, sends
 * the queue in order through drain(), and then refreshes cached data through pull(). Sign-in is
 * either by password or by a browser pairing whose stored request moves through begin, poll and
 * cancel. Every mutating path ends in publish(), which rebuilds the whole state from the store
 * plus three in-memory fields.
 */
package ru.selrira.mobile

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import java.io.IOException
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds the offline cache and the pending-change queue. The mutex guards the edits' store reads
 * and writes. The syncMutex serialises sync with login and logout; sync takes no mutex, so edits
 * never wait for the network, and leans on the store's transactions and a synchronized publish().
 * Code that needs both takes syncMutex first and mutex second.
 */
class PlanoRepository(private val context: Context) {
    /**
     * Holds the session, the pending browser pairing, records grouped by kind, and the operation
     * queue; atomic { } groups several writes into one transaction.
     */
    private val store = LocalStore(context)
    private val mutex = Mutex()
    private val syncMutex = Mutex()
    private val mutable = MutableStateFlow(AppState())
    val state: StateFlow<AppState> = mutable
    /**
     * These three fields are kept only in memory and reach the UI only when publish() next runs;
     * sync sets syncing for its duration and clears it in its finally block.
     */
    private var syncing = false
    private var syncError = false
    private var message = ""

    /**
     * True only when there is an active network that advertises internet capability; it says
     * nothing about whether the server answers, so sync still handles IOException on its own.
     */
    fun online(): Boolean {
        val manager = context.getSystemService(ConnectivityManager::class.java)
        val network = manager.activeNetwork ?: return false
        return manager.getNetworkCapabilities(network)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
    }
    /**
     * Synchronized because publish() runs both under mutex (edits) and from sync, which holds only
     * syncMutex, so two calls could otherwise interleave their store reads and state assignment.
     */
    @Synchronized
    private fun publish() {
        val session = store.session()
        // Cached data stays hidden until the session is verified again (at least once a week).
        val authRequired = session != null && (
            session.optBoolean("authRequired") ||
            System.currentTimeMillis() - session.optLong("lastVerified") > 7 * 24 * 60 * 60 * 1000
            )
        val user = session?.optJSONObject("user")
        // Each call replaces the whole state. When locked, the record lists and outbox are
        // emptied, but user, origin, lastSync and browserLogin are still shown; for example,
        // lastVerified eight days old gives locked = true and empty lists while the store keeps
        // its records.
        mutable.value = AppState(
            user = user,
            origin = session?.text("origin") ?: "https://notebook.example",
            locked = authRequired,
            online = online(),
            syncing = syncing,
            message = message,
            lastSync = session?.optLong("lastSync") ?: 0,
            projects = if (authRequired) emptyList() else store.records("project"),
            notes = if (authRequired) emptyList() else store.records("note"),
            assignments = if (authRequired) emptyList() else store.records("assignment"),
            colleagues = if (authRequired) emptyList() else store.records("colleague"),
            focus = if (authRequired) emptyList() else store.records("focus"),
            outbox = if (authRequired) emptyList() else store.pending(),
            browserLogin = store.pairing()?.let {
                // Only these four pairing fields are published; the stored verifier is left out of
                // the UI state.
                JSONObject()
                    .put("requestId", it.text("requestId"))
                    .put("code", it.text("code"))
                    .put("origin", it.text("origin"))
                    .put("expiresAt", it.optLong("expiresAt"))
            },
            syncError = syncError
        )
    }
    suspend fun load() = withContext(Dispatchers.IO) { mutex.withLock { publish() } }
    /**
     * Refuses while an earlier pairing is stored, so cancelBrowserLogin or finishBrowserLogin has
     * to clear it first. Returns the page URL the user opens in a browser to approve the request.
     */
    suspend fun beginBrowserLogin(origin: String): String = withContext(Dispatchers.IO) {
        mutex.withLock {
            if (store.pairing() != null)
                error("Сначала отмените предыдущий запрос входа")
            val normalised = PlanoApi.origin(origin)
            val bytes = ByteArray(32).also {
                SecureRandom().nextBytes(it)
            }
            // 32 random bytes become a 64-character lowercase hex verifier; the challenge hashes
            // the bytes of that hex text, not the raw 32 bytes, and is itself 64 hex characters.
            // Only the challenge is sent now.
            val verifier = bytes.joinToString("") { "%02x".format(it) }
            val challenge = MessageDigest.getInstance("SHA-256")
                .digest(verifier.toByteArray())
                .joinToString("") { "%02x".format(it) }
            val started = PlanoApi.browserCall(
                normalised,
                "start",
                JSONObject()
                    .put("challenge", challenge)
                    .put(
                        "deviceName",
                        "Плано · Android ${Build.VERSION.RELEASE}"
                    )
            )
            // expiresIn defaults to 300 seconds; for expiresIn 120 at time T, expiresAt is T +
            // 120000 ms, which finishBrowserLogin compares with the clock.
            started.put("origin", normalised)
                .put("verifier", verifier)
                .put(
                    "expiresAt",
                    System.currentTimeMillis() +
                        started.optLong("expiresIn", 300) * 1000
                )
            // The verifier is kept with the pairing so a later finishBrowserLogin call can send it
            // with the poll.
            store.pairing(started)
            message = "Подтвердите вход на сайте. Сравните код в браузере и приложении."
            publish()
            "$normalised/mobile-connect.html?request=${started.text("requestId")}"
        }
    }

    /**
     * The server cancel is best effort: runCatching drops any failure, so the local pairing is
     * cleared and published either way. The whole stored pairing object is sent as the request
     * body.
     */
    suspend fun cancelBrowserLogin() {
        withContext(Dispatchers.IO) {
            mutex.withLock {
                store.pairing()?.let {
                    runCatching {
                        PlanoApi.browserCall(
                            it.text("origin"),
                            "cancel",
                            it
                        )
                    }
                }
                store.pairing(null)
                message = "Запрос входа отменён"
                publish()
            }
        }
    }

    /**
     * Returns false when no pairing is stored or the server has not approved yet, so the caller
     * can poll again; returns true once the new session is stored. Takes syncMutex before mutex so
     * no sync runs while the session is being replaced.
     */
    suspend fun finishBrowserLogin(): Boolean = withContext(Dispatchers.IO) {
        syncMutex.withLock {
            mutex.withLock {
                val pairing = store.pairing() ?: return@withContext false
                // An expired pairing is removed and published before throwing, so the UI drops the
                // code at once.
                if (System.currentTimeMillis() > pairing.optLong("expiresAt")) {
                    store.pairing(null)
                    publish()
                    error(
                        "Время подтверждения истекло. " +
                            "Начните вход заново."
                    )
                }
                val origin = pairing.text("origin")
                val polled = try {
                    PlanoApi.browserCall(
                        origin,
                        "poll",
                        JSONObject()
                            .put("requestId", pairing.text("requestId"))
                            .put("verifier", pairing.text("verifier"))
                    )
                } catch (error: ApiFailure) {
                    // 403, 404 and 410 mean the request is gone, so the pairing is cleared; other
                    // failures keep it, and a later poll can try again.
                    if (error.status in listOf(403, 404, 410)) {
                        store.pairing(null)
                        publish()
                    }
                    throw error
                }
                // Any state other than approved leaves the pairing stored for the next poll.
                if (polled.text("state") != "approved") return@withContext false
                // lastVerified set to now unlocks cached data in publish(), and lastSync 0 keeps
                // the next non-forced sync from being skipped by the five-second window.
                polled.put("origin", pairing.text("origin"))
                    .put(
                        "lastVerified",
                        System.currentTimeMillis()
                    ).put("lastSync", 0)
                val existing = store.session()
                // A different origin or user id is refused: the new server session is logged out
                // best effort, the pairing is cleared, and the old session and its queue stay as
                // they were.
                if (existing != null) {
                    val sameAccount =
                        existing.text("origin") == polled.text("origin") &&
                        existing.getJSONObject("user").text("id") ==
                        polled.getJSONObject("user").text("id")
                    if (!sameAccount) {
                        runCatching {
                            PlanoApi(polled).call("/logout", "POST")
                        }
                        store.pairing(null)
                        publish()
                        error(
                            "Подтверждён другой аккаунт. Войдите на " +
                                "сайте в прежний аккаунт, чтобы сохранить " +
                                "очередь изменений."
                        )
                    }
                }
                // For the same account, or no earlier session, the session is replaced and the
                // existing queue is kept for the next sync.
                store.session(polled)
                store.pairing(null)
                message = "Вход подтверждён. Загружаем данные…"
                publish()
                scheduleSync(context)
                true
            }
        }
    }
    /**
     * The email is trimmed but the password is not. PlanoApi.login runs before the account
     * comparison, and scheduleSync runs only after both locks are released.
     */
    suspend fun login(origin: String, email: String, password: String) = withContext(Dispatchers.IO) {
        syncMutex.withLock { mutex.withLock { val current = store.session(); val session = PlanoApi.login(origin, email.trim(), password)
            if (current != null && (current.text("origin") != session.text("origin") || current.getJSONObject("user").text("id") != session.getJSONObject("user").text("id")))
                throw IllegalArgumentException("Сначала выйдите из прежнего аккаунта. Несинхронизированные данные нельзя переносить в другой аккаунт.")
            store.session(session); message = "Вход выполнен. Загружаем данные для работы без сети…"; publish() } }; scheduleSync(context)
    }
    /**
     * The server logout is best effort; store.clear() then removes everything local, pending queue
     * included, whether or not the server call worked.
     */
    suspend fun logout() = withContext(Dispatchers.IO) { syncMutex.withLock { mutex.withLock {
        store.session()?.let { runCatching { PlanoApi(it).call("/logout", "POST") } }; store.clear(); message = "Локальные данные удалены с этого устройства"; publish()
    } } }
    /**
     * Uses the same one-week test as publish(), so edits are refused exactly when the UI shows the
     * cache as locked, and also when there is no session.
     */
    private fun requireCache() {
        val session = store.session() ?: error("Войдите в аккаунт")
        if (session.optBoolean("authRequired") || System.currentTimeMillis() - session.optLong("lastVerified") > 7 * 24 * 60 * 60 * 1000) error("Подтвердите вход через интернет")
    }
    /**
     * A null key creates a note under newId(); the returned key is what later edits must pass.
     * Limits: title non-blank and at most 300 characters, description at most 20000, private text
     * at most 10000, and a checklist of at most 100 non-blank items of up to 500 characters each.
     */
    suspend fun saveNote(key: String?, body: JSONObject): String = withContext(Dispatchers.IO) { mutex.withLock {
        requireCache()
        if (body.text("title").isBlank() || body.text("title").length > 300) throw IllegalArgumentException("Введите название до 300 символов")
        if (body.text("description").length > 20000 || body.text("privateText").length > 10000) throw IllegalArgumentException("Описание или личная заметка слишком длинные")
        val checklist = (body.optJSONArray("checklist") ?: JSONArray()).objects()
        if (checklist.size > 100 || checklist.any { it.text("text").isBlank() || it.text("text").length > 500 }) throw IllegalArgumentException("До 100 пунктов чек-листа, до 500 символов каждый")
        // A blank date passes, while a value such as "tomorrow" fails LocalDate.parse and is
        // rejected.
        listOf("dueDate", "focusDay").forEach { if (body.text(it).isNotBlank() && runCatching { LocalDate.parse(body.text(it)) }.isFailure) throw IllegalArgumentException("Проверьте дату: ГГГГ-ММ-ДД") }
        // A key that has no stored note is still used, and is queued as create because previous is
        // null.
        val savedKey = key ?: newId()
        store.atomic {
            // Read inside the transaction, so a sync's write of the same note (its remote id)
            // cannot land between this read and the write below.
            val previous = key?.let { store.record("note", it) }
            val local = (previous ?: JSONObject()).copyJson()
            // Only the fields in noteFields are set, and an absent field becomes JSON null, so a
            // save overwrites each of them; other keys of the previous record survive through the
            // copy.
            noteFields.forEach { local.put(it, body.opt(it) ?: JSONObject.NULL) }
            local.put("_remoteId", previous?.text("_remoteId") ?: ""); local.put("_localUpdatedAt", Instant.now().toString())
            store.put("note", savedKey, local)
            // base holds the note as it was before this edit (empty for a create) and local the
            // edited version, so drain can merge both against the server copy.
            store.queue(savedKey, if (previous == null) "create" else "update", JSONObject().put("base", previous?.let { noteBody(it) } ?: JSONObject()).put("local", noteBody(local)))
        }
        message = "Сохранено на устройстве. " + if (online()) "Ожидает синхронизации" else "Отправим после подключения"
        publish(); scheduleSync(context); savedKey
    } }
    /**
     * The note and the colleague must both be cached, and only one assign per note may wait in the
     * queue; private text and files are never included. A blank due date is sent as JSON null.
     */
    suspend fun assign(key: String, recipient: String, due: String, review: Boolean) = withContext(Dispatchers.IO) { mutex.withLock {
        requireCache(); if (store.record("note", key) == null) error("Check failed.")
        if (store.record("colleague", recipient) == null) throw IllegalArgumentException("Выберите коллегу из загруженного списка")
        if (due.isNotBlank() && runCatching { LocalDate.parse(due) }.isFailure) throw IllegalArgumentException("Проверьте дату: ГГГГ-ММ-ДД")
        if (store.pending().any { it.key == key && it.type == "assign" }) error("Поручение уже ожидает отправки")
        store.queue(key, "assign", JSONObject().put("recipientId", recipient).put("dueDate", if (due.isBlank()) JSONObject.NULL else due).put("reviewRequired", review).put("includePrivate", false).put("fileIds", JSONArray()))
        message = "Поручение сохранено. Коллега увидит его только после отправки на сервер"; publish(); scheduleSync(context)
    } }
    /**
     * The version is taken from the cached assignment now and drain sends this payload unchanged;
     * only one action per assignment may be waiting.
     */
    suspend fun assignmentAction(id: String, action: String, comment: String?) = withContext(Dispatchers.IO) { mutex.withLock {
        requireCache(); val assignment = store.record("assignment", id) ?: error("Карточка не загружена")
        if (store.pending().any { it.key == id && it.type == "action" }) error("Предыдущее действие ещё не отправлено")
        store.queue(id, "action", JSONObject().put("action", action).put("comment", comment).put("version", assignment.optInt("version")))
        message = "Действие ожидает отправки. Сервер проверит актуальное состояние"; publish(); scheduleSync(context)
    } }
    /**
     * Comments have no duplicate check; drain reads the assignment's current version just before
     * sending.
     */
    suspend fun comment(id: String, text: String) = withContext(Dispatchers.IO) { mutex.withLock {
        requireCache(); if (text.isBlank() || text.length > 5000) throw IllegalArgumentException("Сообщение: от 1 до 5000 символов")
        store.queue(id, "comment", JSONObject().put("comment", text)); message = "Комментарий сохранён на устройстве"; publish(); scheduleSync(context)
    } }
    /**
     * Drops every queued operation for the key, optionally saves the local text as a new note with
     * its own create operation, then restores the last server copy or removes the note.
     */
    suspend fun discard(key: String, keepCopy: Boolean) = withContext(Dispatchers.IO) { mutex.withLock {
        requireCache(); val local = store.record("note", key)
        store.atomic {
            store.pending().filter { it.key == key }.forEach { store.ack(it.id) }
            if (local != null) {
                if (keepCopy) {
                    // The title is cut to 285 characters before the suffix is added, so the copy
                    // stays under the 300-character limit even for a 300-character title; the copy
                    // has no base and is queued as a plain create.
                    val copyId = newId(); val copy = noteBody(local).put("title", local.text("title").take(285) + " — копия").put("bucket", "inbox")
                    store.put("note", copyId, copy.put("_remoteId", "")); store.queue(copyId, "create", JSONObject().put("local", noteBody(copy)))
                }
                // server-note is written by drain and pull; a note that was never sent has none
                // and is deleted.
                val server = store.record("server-note", key); if (server != null) store.put("note", key, server) else store.remove("note", key)
            }
        }
        message = if (keepCopy) "Локальный текст сохранён отдельной записью" else "Отложенные действия этой карточки отменены"; publish(); scheduleSync(context)
    } }
    /**
     * true means nothing is worth retrying (success, no usable session, or a failure retry will
     * not fix); false means retry. With force false, the sync is skipped when the queue is empty
     * and the last sync is 0 to 5000 ms old; a clock moved backwards gives a negative gap and does
     * not skip.
     */
    suspend fun sync(force: Boolean = true): Boolean = withContext(Dispatchers.IO) { syncMutex.withLock {
        val session = store.session() ?: return@withContext true; if (session.optBoolean("authRequired")) return@withContext true
        if (!force && store.pending().isEmpty() && System.currentTimeMillis() - session.optLong("lastSync") in 0..5_000) return@withContext true
        // The syncing state is published before any network call, so the UI shows progress at
        // once.
        syncing = true; syncError = false; message = "Синхронизация…"; publish(); var ok = true
        try {
            // A changed user id throws a plain error, which the generic catch turns into ok =
            // false.
            val api = PlanoApi(session); val verified = api.call("/session") as JSONObject
            if (verified.getJSONObject("user").text("id") != session.getJSONObject("user").text("id")) error("Аккаунт сессии изменился")
            // csrf, organization id and lastVerified are refreshed and saved before drain, so a
            // later failure in this sync keeps them.
            session.put("csrf", verified.text("csrf")).put("organizationId", verified.text("organizationId")).put("lastVerified", System.currentTimeMillis()).put("authRequired", false); store.session(session)
            val capabilities = api.call("/mobile/capabilities") as JSONObject
            // Any protocol value other than 1 becomes a 426, which the catch below treats as not
            // worth retrying.
            if (capabilities.optInt("protocol") != 1) throw ApiFailure(426, "Сервер пока не поддерживает эту версию мобильной синхронизации")
            // The queue is sent before pull, and lastSync is recorded only when both finish.
            drain(api); pull(api); session.put("lastSync", System.currentTimeMillis()); store.session(session)
            val remaining = store.pending(); message = if (remaining.isEmpty()) "Всё синхронизировано" else "Требуют внимания: ${remaining.size}. Локальные изменения сохранены"
        } catch (error: ApiFailure) {
            // 401 sets authRequired, which locks the cache in publish() and makes later syncs
            // return at once until the user signs in again.
            syncError = true; if (error.status == 401) { session.put("authRequired", true); store.session(session); message = "Сессия истекла. Войдите снова: локальные черновики сохранены" } else message = error.message ?: "Ошибка сервиса"
            // These statuses will not go away on retry.
            ok = error.status in listOf(401, 403, 404, 426)
        } catch (e: IOException) {
            // A network failure is flagged as an error only while a network is reported, so being
            // offline does not show as a sync error.
            syncError = online(); ok = false; message = "Не удалось связаться с сервером. Повторите обновление."
        } catch (error: Exception) {
            syncError = true; ok = false; message = error.message ?: "Не удалось синхронизировать. Повторите обновление."
        } finally { syncing = false; publish() }
        ok
    } }
    /**
     * Walks the queue in store order. Once an operation for a key is in conflict or fails, later
     * operations for that key are skipped this round, so they never go ahead of it; for example, a
     * create rejected with 422 is marked and the following update waits.
     */
    private fun drain(api: PlanoApi) {
        val blocked = mutableSetOf<String>()
        for (operation in store.pending()) {
            if (operation.status == "conflict" || operation.key in blocked) { blocked += operation.key; continue }
            try {
                // For action and comment the key is an assignment id, so no note matches and
                // remoteId stays empty and unused.
                val remoteId = store.record("note", operation.key)?.text("_remoteId") ?: ""
                // The prepared request is stored so a retry sends exactly the same one.
                val wire = operation.wire ?: run {
                    // Assign, action and comment start from a copy of the queued payload.
                    var path: String; var method: String; var body = operation.payload.copyJson()
                    when (operation.type) {
                            "create" -> { path = "/notebook/notes"; method = "POST"; body = operation.payload.getJSONObject("local").copyJson() }
                        "update" -> {
                            // error() throws IllegalStateException, not ApiFailure, so it escapes
                            // drain and ends the whole sync through sync's generic catch.
                            if (remoteId.isBlank()) error("Дождитесь отправки исходной записи")
                            path = "/notebook/notes/$remoteId"; method = "PUT"
                            // The fresh server copy is stored as server-note before merging, so
                            // discard can fall back to it even when the merge conflicts.
                            val server = api.call("/notebook/notes/$remoteId") as JSONObject
                            store.put("server-note", operation.key, normalizedNote(server).put("_remoteId", remoteId))
                            val base = operation.payload.getJSONObject("base"); val localBody = operation.payload.getJSONObject("local")
                            // Any conflicting field raises 409, which the catch below records as a
                            // problem on this operation.
                            val final = mergeNote(base, localBody, noteBody(server)); if (final.conflicts.isNotEmpty()) throw ApiFailure(409, "Запись изменена в браузере. Конфликт полей: ${final.conflicts.joinToString()}")
                            // The version comes from the copy just merged against.
                            body = final.data.put("version", server.getInt("version"))
                        }
                        "assign" -> { if (remoteId.isBlank()) error("Исходная запись ещё не отправлена"); val server = api.call("/notebook/notes/$remoteId") as JSONObject; path = "/notebook/notes/$remoteId/assign"; method = "POST"; body.put("version", server.getInt("version")) }
                        "action" -> { path = "/notebook/assignments/${operation.key}/action"; method = "POST" }
                        "comment" -> { val assignment = api.call("/notebook/assignments/${operation.key}") as JSONObject; path = "/notebook/assignments/${operation.key}/action"; method = "POST"; body.put("action", "comment").put("version", assignment.getInt("version")) }
                        else -> error("Неизвестная операция")
                    }
                    // The request is saved before it is sent; on a later retry the stored one is
                    // reused as is, with no new fetch or merge, and operation.id is passed with
                    // each call.
                    JSONObject().put("path", path).put("method", method).put("body", body).also { store.wire(operation.id, it) }
                }
                val result = api.call(wire.getString("path"), wire.getString("method"), wire.getJSONObject("body"), operation.id) as JSONObject
                store.atomic {
                    store.ack(operation.id)
                    // The ack runs first, so the pending check sees only later operations. Without
                    // later ones, the server version replaces the local note; with them, only
                    // _remoteId is added so unsent edits stay visible.
                    if (operation.type == "create" || operation.type == "update") { val normalised = normalizedNote(result).put("_remoteId", result.getString("id")); store.put("server-note", operation.key, normalised); val current = store.record("note", operation.key) ?: normalised; val withRemote = current.put("_remoteId", result.getString("id")); store.put("note", operation.key, if (store.pending().any { it.key == operation.key }) withRemote else normalised) }
                    // The assign response is cached as an assignment under its own id.
                    if (operation.type == "assign") store.put("assignment", result.getString("id"), result)
                }
            } catch (error: ApiFailure) {
                // 401, 429 and 5xx stop the whole drain and reach sync's catch; any other status
                // marks the operation as a problem and blocks its key.
                if (error.status == 401 || error.status == 429 || error.status >= 500) throw error
                store.problem(operation.id, error.message ?: "Действие требует проверки"); blocked += operation.key
            }
        }
    }
    private fun pull(api: PlanoApi) {
        val invitations = (api.call("/invitations/accessible-projects") as JSONArray).objects()
        val firstKeys = invitations.map { it.text("id") }.toSet()
        // Projects missing from the invitation list are removed before the fetch; each fetch uses
        // organization_id, or organizationId when that is missing.
        store.records("project").filter { it.text("id") !in firstKeys }.forEach { store.remove("project", it.text("id")) }
        invitations.forEachIndexed { index, invitation ->
            try {
                val project = api.call("/projects/${invitation.text("id")}", organization = invitation.text("organization_id", invitation.text("organizationId"))) as JSONObject
                    store.put("project", project.getString("id"), project.put("_organizationName", invitation.text("organization_name")))
            } catch (error: ApiFailure) {
                if (error.status in listOf(403, 404)) store.remove("project", invitation.text("id")) else throw error
            }
            // Publishes at indexes 0, 5, 10 and so on, so a long project list appears in steps.
            if (index == 0 || index % 5 == 0) publish()
        }
        val remoteNotes = (api.call("/notebook/notes") as JSONArray).objects()
        val active = store.pending().map { it.key }.toSet()
        // Local notes are indexed by _remoteId, falling back to id, so a note created on the
        // device keeps its local key once the server reports it.
        val byRemote = store.records("note").associateBy { it.text("_remoteId", it.text("id")) }
        remoteNotes.forEach { remote ->
            val key = byRemote[remote.getString("id")]?.text("_key") ?: remote.getString("id"); val normalised = normalizedNote(remote).put("_remoteId", remote.getString("id"))
            // server-note is always refreshed; the visible note is overwritten only when nothing
            // is queued for that key.
            store.atomic { store.put("server-note", key, normalised); if (store.pending().none { it.key == key }) store.put("note", key, normalised) }
        }
        val remoteIds = remoteNotes.map { it.text("id") }.toSet()
        // A sent note the server no longer lists is removed unless operations are still queued for
        // it; notes never sent have a blank _remoteId and are kept.
        store.records("note").forEach { local -> if (local.text("_remoteId").isNotBlank() && local.text("_remoteId") !in remoteIds) store.atomic { val key = local.text("_key"); if (store.pending().none { it.key == key }) { store.remove("note", key); store.remove("server-note", key) } } }
        val received = (api.call("/notebook/assignments?direction=received") as JSONArray).objects()
        val sent = (api.call("/notebook/assignments?direction=sent") as JSONArray).objects()
        // An assignment can be both received and sent, so duplicates are dropped by id. Only the
        // first 30 are replaced with their detail fetch, and the rest keep the list form.
        val assignments = (received + sent).distinctBy { it.text("id") }.toMutableList()
        for (index in 0 until minOf(30, assignments.size)) assignments[index] = api.call("/notebook/assignments/${assignments[index].text("id")}") as JSONObject
        // replace swaps the whole kind, so assignments no longer listed vanish from the cache.
        store.replace("assignment", assignments)
        store.replace("colleague", (api.call("/notebook/colleagues") as JSONArray).objects())
        val focus = mutableListOf<JSONObject>()
        (api.call("/organizations") as JSONArray).objects().forEach { organization ->
            try {
                val daily = api.call("/daily-work?day=${today()}", organization = organization.text("id")) as JSONObject
                daily.optJSONArray("focus")?.let { array ->
                    array.objects().forEach {
                        // The id joins project_id and task_id with a colon, and each item is
                        // stamped with today().
                        focus += it.put("id", "${it.text("project_id")}:${it.text("task_id")}").put("_day", today())
                    }
                }
            } catch (error: ApiFailure) {
                // 403 or 404 skips that organization; any other failure stops pull, and with it
                // the sync.
                if (error.status !in listOf(403, 404)) throw error
            }
        }
        // Focus items are replaced only after every organization has been read.
        store.replace("focus", focus)
    }
}
