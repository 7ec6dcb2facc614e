// STAND-IN: the team service that the app talks to (PlanoApi.kt) can't be had here. This is a small
// working replacement on okhttp's MockWebServer over HTTPS with a self-signed "localhost"
// certificate. Its sign-in part is a plain stand-in (seeded accounts, random session cookies); its
// notebook, project and assignment part works on its own state, loaded from stubs/seed.json.
// Runs in-process from the tests, or as a program: see main() and the README.
package ru.selrira.mobile.stubs

import java.io.File
import java.net.InetAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.util.UUID
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.json.JSONArray
import org.json.JSONObject

class PlanoService(private val seed: File = File(System.getProperty("plano.seed", "stubs/seed.json"))) {
    private class Failure(val status: Int, message: String) : Exception(message)
    private class Answer(val status: Int, val body: String, val type: String = "application/json", val cookie: String? = null)

    private val server = MockWebServer()
    private val certificate = HeldCertificate.Builder().commonName("localhost").addSubjectAlternativeName("localhost").build()
    private val random = SecureRandom()
    lateinit var origin: String
        private set

    private lateinit var organization: JSONObject
    private val users = mutableListOf<JSONObject>()
    private val projects = mutableListOf<JSONObject>()
    private var focus = JSONObject()
    private val notes = linkedMapOf<String, JSONObject>()
    private val assignments = linkedMapOf<String, JSONObject>()
    private val sessions = mutableMapOf<String, JSONObject>()
    private val logins = mutableMapOf<String, JSONObject>()
    private val operations = mutableMapOf<String, Answer>()

    /** Back to the seed: accounts, projects, notes and assignments; no sessions. */
    @Synchronized
    fun reset() {
        val today = LocalDate.now().toString()
        val data = JSONObject(seed.readText().replace("\"today\"", "\"$today\""))
        organization = data.getJSONObject("organization")
        listOf(users to "users", projects to "projects").forEach { (list, key) ->
            list.clear()
            data.getJSONArray(key).let { array -> (0 until array.length()).forEach { list += array.getJSONObject(it) } }
        }
        focus = data.getJSONObject("focus")
        notes.clear(); assignments.clear(); sessions.clear(); logins.clear(); operations.clear()
        val now = Instant.now().toString()
        data.getJSONArray("notes").objects().forEach { notes[it.getString("id")] = it.put("version", 1).put("created_at", now).put("updated_at", now) }
        data.getJSONArray("assignments").objects().forEach {
            assignments[it.getString("id")] = named(it).put("version", 1).put("comments", JSONArray()).put("created_at", now)
            notes[it.getString("note_id")]?.put("assignment", JSONObject().put("id", it.getString("id")).put("state", it.getString("state")))
        }
    }

    fun start(port: Int = 0): PlanoService {
        reset()
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = answer(request)
        }
        server.start(InetAddress.getByName("localhost"), port)
        origin = "https://localhost:${server.port}"
        return this
    }

    fun stop() = server.shutdown()

    /** Writes a PKCS12 trust store and a PEM file holding this service's certificate. */
    fun writeTrust(folder: File, password: String): File {
        folder.mkdirs()
        File(folder, "plano-stub.pem").writeText(certificate.certificatePem())
        val store = KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("plano-stub", certificate.certificate) }
        return File(folder, "plano-stub-trust.p12").also { file -> file.outputStream().use { store.store(it, password.toCharArray()) } }
    }

    @Synchronized
    private fun answer(request: RecordedRequest): MockResponse {
        val operation = request.getHeader("X-Plano-Operation-ID")?.takeIf { request.method != "GET" }
        // A repeated operation gets its first answer and changes nothing again.
        val answer = operation?.let { operations[it] } ?: try {
            route(request)
        } catch (failure: Failure) {
            Answer(failure.status, JSONObject().put("error", failure.message).toString())
        }
        if (operation != null && answer.status < 500) operations[operation] = answer
        return MockResponse().setResponseCode(answer.status).setHeader("Content-Type", "${answer.type}; charset=utf-8").setBody(answer.body)
            .apply { answer.cookie?.let { addHeader("Set-Cookie", "session=$it; Path=/; HttpOnly; Secure") } }
    }

    private fun route(request: RecordedRequest): Answer {
        val url = request.requestUrl!!
        val path = url.encodedPath
        val method = request.method!!
        val text = request.body.readUtf8()
        val body = when {
            text.isBlank() -> JSONObject()
            text.trimStart().startsWith("{") -> JSONObject(text)
            else -> JSONObject().apply {
                text.split("&").map { it.split("=", limit = 2) }.forEach { put(decode(it[0]), decode(it.getOrElse(1) { "" })) }
            }
        }
        when ("$method $path") {
            "GET /mobile-connect.html" -> return Answer(200, connectPage(url.queryParameter("request").orEmpty()), "text/html")
            "POST /api/auth/login" -> return signIn(account(body.optString("email"), body.optString("password")))
            "POST /api/mobile/login/start" -> return startLogin(body)
            "POST /api/mobile/login/poll" -> return pollLogin(body)
            "POST /api/mobile/login/cancel" -> {
                pending(body).put("state", "cancelled")
                return ok(JSONObject().put("state", "cancelled"))
            }
            "POST /api/mobile/login/approve" -> return approveLogin(body, text.trimStart().startsWith("{"))
        }
        val token = request.getHeader("Cookie").orEmpty().split(";").map { it.trim() }
            .firstOrNull { it.startsWith("session=") }?.removePrefix("session=")
        val session = sessions[token] ?: throw Failure(401, "Сессия не найдена. Войдите снова")
        if (method != "GET" && request.getHeader("X-CSRF-Token") != session.getString("csrf")) throw Failure(403, "Неверный CSRF-токен")
        val me = users.first { it.getString("id") == session.getString("userId") }
        val parts = path.removePrefix("/api/").split("/")
        return when {
            path == "/api/session" -> ok(sessionBody(me, session))
            path == "/api/logout" && method == "POST" -> { sessions.remove(token); ok(JSONObject().put("ok", true)) }
            path == "/api/mobile/capabilities" -> ok(JSONObject().put("protocol", 1))
            path == "/api/organizations" -> ok(JSONArray().put(organization))
            path == "/api/invitations/accessible-projects" -> ok(JSONArray(projects.map {
                JSONObject().put("id", it.getString("id")).put("name", it.getString("name"))
                    .put("organization_id", organization.getString("id")).put("organization_name", organization.getString("name"))
            }))
            parts[0] == "projects" && parts.size == 2 -> {
                inOrganization(request)
                val project = projects.firstOrNull { it.getString("id") == parts[1] } ?: throw Failure(404, "Проект не найден")
                ok(JSONObject(project.toString()).put("members", JSONArray(users.map { person(it) })))
            }
            path == "/api/daily-work" -> {
                inOrganization(request)
                val day = url.queryParameter("day") ?: LocalDate.now().toString()
                ok(JSONObject().put("day", day).put("focus", focus.optJSONArray(me.getString("id")) ?: JSONArray()))
            }
            path == "/api/notebook/colleagues" -> ok(JSONArray(users.filter { it !== me }.map { person(it) }))
            path == "/api/notebook/notes" && method == "GET" -> ok(JSONArray(notes.values.filter { it.getString("owner_id") == me.getString("id") }))
            path == "/api/notebook/notes" && method == "POST" -> {
                val now = Instant.now().toString()
                val note = JSONObject().put("id", "n-" + UUID.randomUUID()).put("owner_id", me.getString("id"))
                    .put("version", 1).put("created_at", now).put("updated_at", now)
                noteFields.forEach { note.put(it, body.opt(it) ?: JSONObject.NULL) }
                notes[note.getString("id")] = note
                ok(note)
            }
            parts[0] == "notebook" && parts[1] == "notes" && parts.size >= 3 -> note(me, parts, method, body)
            path == "/api/notebook/assignments" -> ok(JSONArray(assignments.values.filter {
                it.getString(if (url.queryParameter("direction") == "sent") "sender_id" else "recipient_id") == me.getString("id")
            }))
            parts[0] == "notebook" && parts[1] == "assignments" && parts.size >= 3 -> assignment(me, parts, method, body)
            else -> throw Failure(404, "Нет такого адреса: $method $path")
        }
    }

    private fun note(me: JSONObject, parts: List<String>, method: String, body: JSONObject): Answer {
        val note = notes[parts[2]] ?: throw Failure(404, "Запись не найдена")
        if (note.getString("owner_id") != me.getString("id")) throw Failure(403, "Это чужая запись")
        if (method == "GET" && parts.size == 3) return ok(note)
        if (body.optInt("version") != note.getInt("version")) throw Failure(409, "Запись уже изменена. Обновите данные")
        if (method == "PUT" && parts.size == 3) {
            noteFields.filter { body.has(it) }.forEach { note.put(it, body.get(it)) }
            return ok(touch(note))
        }
        if (method != "POST" || parts.getOrNull(3) != "assign") throw Failure(404, "Нет такого действия")
        val recipient = users.firstOrNull { it.getString("id") == body.optString("recipientId") && it !== me }
            ?: throw Failure(400, "Коллега не найден")
        val id = "a-" + UUID.randomUUID()
        val assignment = named(
            JSONObject().put("id", id).put("note_id", note.getString("id")).put("title", note.optString("title"))
                .put("description", note.optString("description")).put("sender_id", me.getString("id"))
                .put("recipient_id", recipient.getString("id")).put("state", "sent")
                .put("due_date", body.opt("dueDate") ?: JSONObject.NULL).put("review_required", body.optBoolean("reviewRequired"))
                .put("private_text", if (body.optBoolean("includePrivate")) note.opt("privateText") else JSONObject.NULL),
        ).put("version", 1).put("comments", JSONArray()).put("created_at", Instant.now().toString())
        assignments[id] = assignment
        touch(note.put("assignment", JSONObject().put("id", id).put("state", "sent")))
        return ok(assignment)
    }

    private fun assignment(me: JSONObject, parts: List<String>, method: String, body: JSONObject): Answer {
        val assignment = assignments[parts[2]] ?: throw Failure(404, "Поручение не найдено")
        val sender = assignment.getString("sender_id") == me.getString("id")
        val recipient = assignment.getString("recipient_id") == me.getString("id")
        if (!sender && !recipient) throw Failure(403, "Поручение вам недоступно")
        if (method == "GET" && parts.size == 3) return ok(assignment)
        if (method != "POST" || parts.getOrNull(3) != "action") throw Failure(404, "Нет такого действия")
        if (body.optInt("version") != assignment.getInt("version")) throw Failure(409, "Поручение уже изменено. Обновите данные")
        val action = body.optString("action")
        val comment = body.optString("comment").takeUnless { body.isNull("comment") }.orEmpty()
        val (who, from) = moves[action] ?: throw Failure(400, "Неизвестное действие")
        if (who == "sender" && !sender || who == "recipient" && !recipient) throw Failure(403, "Это действие выполняет другая сторона поручения")
        val state = assignment.getString("state")
        if (from.isNotEmpty() && state !in from) throw Failure(409, "Действие недоступно в состоянии «$state»")
        if (action == "comment" && comment.isBlank()) throw Failure(400, "Пустой комментарий")
        val next = when (action) {
            "comment" -> state
            "complete" -> if (assignment.optBoolean("review_required")) "review" else "done"
            else -> targets.getValue(action)
        }
        if (comment.isNotBlank()) assignment.getJSONArray("comments").put(
            JSONObject().put("author_id", me.getString("id")).put("author_name", me.getString("name"))
                .put("text", comment).put("created_at", Instant.now().toString()),
        )
        assignment.put("state", next).put("version", assignment.getInt("version") + 1).put("updated_at", Instant.now().toString())
        notes[assignment.getString("note_id")]?.optJSONObject("assignment")?.put("state", next)
        return ok(assignment)
    }

    private fun account(email: String, password: String) =
        users.firstOrNull { it.getString("email").equals(email.trim(), true) && it.getString("password") == password }
            ?: throw Failure(401, "Неверный email или пароль")

    private fun signIn(user: JSONObject): Answer {
        val (token, session) = newSession(user)
        return Answer(200, sessionBody(user, session).toString(), cookie = token)
    }

    private fun newSession(user: JSONObject): Pair<String, JSONObject> {
        val token = hex(24)
        val session = JSONObject().put("userId", user.getString("id")).put("csrf", hex(16))
        sessions[token] = session
        return token to session
    }

    private fun sessionBody(user: JSONObject, session: JSONObject) = JSONObject().put("user", person(user))
        .put("csrf", session.getString("csrf")).put("organizationId", organization.getString("id"))

    private fun startLogin(body: JSONObject): Answer {
        if (!body.optString("challenge").matches(Regex("[0-9a-f]{64}"))) throw Failure(400, "Нужен SHA-256 проверочного кода")
        val id = UUID.randomUUID().toString()
        val code = "%03d %03d".format(random.nextInt(1000), random.nextInt(1000))
        logins[id] = JSONObject().put("challenge", body.getString("challenge")).put("code", code)
            .put("deviceName", body.optString("deviceName")).put("state", "pending")
            .put("expiresAt", System.currentTimeMillis() + 300_000)
        return ok(JSONObject().put("requestId", id).put("code", code).put("expiresIn", 300))
    }

    /** The request that body names, checked against its verifier; gone or cancelled is 410. */
    private fun pending(body: JSONObject): JSONObject {
        val login = logins[body.optString("requestId")] ?: throw Failure(404, "Запрос входа не найден")
        val digest = MessageDigest.getInstance("SHA-256").digest(body.optString("verifier").toByteArray()).joinToString("") { "%02x".format(it) }
        if (digest != login.getString("challenge")) throw Failure(403, "Запрос входа создан на другом устройстве")
        if (login.getString("state") == "cancelled" || System.currentTimeMillis() > login.getLong("expiresAt")) throw Failure(410, "Запрос входа больше не действует")
        return login
    }

    private fun pollLogin(body: JSONObject): Answer {
        val login = pending(body)
        if (login.getString("state") != "approved") return ok(JSONObject().put("state", login.getString("state")))
        logins.remove(body.getString("requestId"))
        val user = users.first { it.getString("id") == login.getString("userId") }
        val (token, session) = newSession(user)
        return ok(sessionBody(user, session).put("state", "approved").put("cookie", "session=$token"))
    }

    private fun approveLogin(body: JSONObject, json: Boolean): Answer {
        val login = logins[body.optString("request")]?.takeIf { it.getString("state") == "pending" }
            ?: throw Failure(404, "Запрос входа не найден или уже закрыт")
        login.put("state", "approved").put("userId", account(body.optString("email"), body.optString("password")).getString("id"))
        return if (json) ok(JSONObject().put("state", "approved"))
        else Answer(200, "<!doctype html><meta charset=utf-8><p>Вход подтверждён. Вернитесь в приложение.</p>", "text/html")
    }

    private fun connectPage(request: String): String {
        val code = logins[request]?.optString("code") ?: "—"
        val safe = request.filter { it.isLetterOrDigit() || it == '-' }
        return """<!doctype html><meta charset=utf-8><title>Вход в Плано</title>
            |<h1>Подтвердите вход в приложение</h1><p>Код в приложении: <b>$code</b></p>
            |<form method=post action="/api/mobile/login/approve"><input type=hidden name=request value="$safe">
            |<p><input name=email type=email placeholder=Email> <input name=password type=password placeholder=Пароль>
            |<p><button>Подтвердить вход</button></form>""".trimMargin()
    }

    private fun inOrganization(request: RecordedRequest) {
        if (request.getHeader("X-Organization-ID") != organization.getString("id")) throw Failure(403, "Нет доступа к организации")
    }

    private fun named(assignment: JSONObject) = assignment
        .put("sender_name", users.first { it.getString("id") == assignment.getString("sender_id") }.getString("name"))
        .put("recipient_name", users.first { it.getString("id") == assignment.getString("recipient_id") }.getString("name"))

    private fun person(user: JSONObject) = JSONObject().put("id", user.getString("id")).put("name", user.getString("name")).put("email", user.getString("email"))
    private fun touch(note: JSONObject) = note.put("version", note.getInt("version") + 1).put("updated_at", Instant.now().toString())
    private fun ok(value: Any) = Answer(200, value.toString())
    private fun hex(bytes: Int) = ByteArray(bytes).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
    private fun decode(value: String) = URLDecoder.decode(value, "UTF-8")
    private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }

    companion object {
        private val noteFields = listOf("title", "description", "privateText", "checklist", "tags", "kind", "bucket", "priority", "dueDate", "focusDay")
        /** Who may do each action, and from which states (empty: any). */
        private val moves = mapOf(
            "comment" to ("either" to emptyList()),
            "accept" to ("recipient" to listOf("sent")),
            "decline" to ("recipient" to listOf("sent")),
            "start" to ("recipient" to listOf("accepted")),
            "complete" to ("recipient" to listOf("accepted", "doing")),
            "approve" to ("sender" to listOf("review")),
            "return" to ("sender" to listOf("review")),
            "cancel" to ("sender" to listOf("sent", "accepted", "doing")),
        )
        private val targets = mapOf("accept" to "accepted", "decline" to "declined", "start" to "doing", "approve" to "done", "return" to "doing", "cancel" to "cancelled")
        const val TRUST_PASSWORD = "plano-stub"
    }
}

/** Starts the stand-in on port 4183 (or the first argument) and says how to reach it. */
fun main(args: Array<String>) {
    val service = PlanoService().start(args.firstOrNull()?.toInt() ?: 4183)
    val trust = service.writeTrust(File("target/plano-stub"), PlanoService.TRUST_PASSWORD)
    println("Stand-in service: ${service.origin}")
    println("Certificate: ${File(trust.parentFile, "plano-stub.pem").path}; trust store: ${trust.path} (password ${PlanoService.TRUST_PASSWORD})")
    println("Accounts: anna@plano.test / anna-plano, boris@plano.test / boris-plano")
    Thread.currentThread().join()
}
