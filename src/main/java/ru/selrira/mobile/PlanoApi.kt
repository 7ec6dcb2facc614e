/*
 * Sends JSON requests to the service's /api endpoints through one shared OkHttp client. login
 * checks the origin, posts the credentials and fills a session object with the origin, session
 * cookie, csrf token, organization id, user and timestamps. A PlanoApi built on that session reads
 * it on every call to set the Cookie, organization, CSRF and operation headers. browserCall posts
 * to the mobile login endpoints without a session. parse handles every response: it returns a
 * JSONArray or JSONObject on 2xx and throws ApiFailure otherwise.
 */
package ru.selrira.mobile

import java.io.IOException
import java.net.URI
import java.util.concurrent.TimeUnit

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONArray
import org.json.JSONObject

class PlanoApi(private val session: JSONObject) {
  /**
   * GET sends no body. Other methods send data, or an empty object if data is null, plus the CSRF
   * token. The organization argument overrides the session's id, and a blank id leaves the header
   * out.
   */
  fun call(path: String, method: String = "GET", data: JSONObject? = null, operation: String? = null, organization: String? = null): Any {
    val request = Request.Builder().url(session.text("origin") + "/api" + path)
      .header("Cookie", session.text("cookie")).header("Accept", "application/json")
    val organizationId = organization ?: session.text("organizationId")
    if (organizationId.isNotBlank()) request.header("X-Organization-ID", organizationId)
    if (method != "GET") request.header("X-CSRF-Token", session.text("csrf"))
    operation?.let { request.header("X-Plano-Operation-ID", it) }
    request.method(method, if (method == "GET") null else (data ?: JSONObject()).toString().toRequestBody("application/json".toMediaType()))
    client.newCall(request.build()).execute().use {
      // contentLength is -1 when the size is unknown. So only a response that declares more than
      // 30 MiB (31457280 bytes) is refused, before its body is read.
      if ((it.body?.contentLength() ?: 0L) > 30L * 1024 * 1024) throw IOException("Проект слишком большой для загрузки на устройство")
      return parse(it.code, it.body?.string().orEmpty())
    }
  }
  companion object {
    /**
     * Redirects are not followed, so a 3xx response reaches parse and is thrown as an ApiFailure.
     */
    private val client = OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).readTimeout(40, TimeUnit.SECONDS).followRedirects(false).build()
    /**
     * Trims whitespace and trailing slashes. It then requires https and a host, with no user info,
     * path, query or fragment; a port is still allowed.
     */
    fun origin(value: String): String {
      val uri = URI(value.trim().trimEnd('/'))
      require(uri.scheme == "https") { "Нужен HTTPS-адрес сервиса" }
      require(!uri.host.isNullOrBlank() && uri.userInfo == null && uri.rawQuery == null && uri.fragment == null && (uri.path ?: "").isEmpty()) { "Укажите адрес сервера без пути и параметров" }
      return uri.toString()
    }
    fun browserCall(origin: String, path: String, body: JSONObject): JSONObject {
      val request = Request.Builder().url(origin(origin) + "/api/mobile/login/$path").post(body.toString().toRequestBody("application/json".toMediaType())).build()
      // The cast throws ClassCastException if the server answers with a JSON array.
      client.newCall(request).execute().use { return parse(it.code, it.body?.string().orEmpty()) as JSONObject }
    }
    fun login(origin: String, email: String, password: String): JSONObject {
      val base = PlanoApi(JSONObject().put("origin", origin(origin)))
      val request = Request.Builder().url(base.session.text("origin") + "/api/auth/login")
        .post(JSONObject().put("email", email).put("password", password).toString().toRequestBody("application/json".toMediaType())).build()
      client.newCall(request).execute().use { response ->
        val data = parse(response.code, response.body?.string().orEmpty()) as JSONObject
        // Keeps only the name=value part of the first Set-Cookie whose pair contains session=. If
        // there is none, login fails with 401.
        val cookie = response.headers("Set-Cookie").firstOrNull { it.substringBefore(';').contains("session=") }?.substringBefore(';')
          ?: throw ApiFailure(401, "Сервис не выдал сессию")
        // Fills and returns the same session object that base was built on; lastSync starts at 0.
        return base.session.put("cookie", cookie).put("csrf", data.text("csrf")).put("organizationId", data.text("organizationId")).put("user", data.getJSONObject("user")).put("lastVerified", System.currentTimeMillis()).put("lastSync", 0)
      }
    }
    private fun parse(status: Int, text: String): Any {
      // A body starting with [ becomes a JSONArray and anything else a JSONObject, so an empty 2xx
      // body throws JSONException.
      if (status in 200..299) return if (text.trimStart().startsWith("[")) JSONArray(text) else JSONObject(text)
      // Uses the body's error text when it parses. Otherwise, or when that text is blank, it falls
      // back to a generic message with the status.
      val message = runCatching { JSONObject(text).text("error") }.getOrNull()
      throw ApiFailure(status, message?.ifBlank { null } ?: "Ошибка сервиса ($status)")
    }
  }
}
