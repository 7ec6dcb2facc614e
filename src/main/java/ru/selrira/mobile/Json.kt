/*
 * Reads org.json values safely, reduces raw note objects to a fixed set of canonical fields,
 * compares JSON trees by structure, and merges three versions of a note. noteBody builds the
 * canonical body, accepting snake_case fallbacks. normalizedNote lays that body over a copy of the
 * raw object. mergeNote starts from the remote body and carries over local edits field by field,
 * using sameJson to detect changes.
 */
package ru.selrira.mobile

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * optJSONObject gives null for entries that are not objects, so mapNotNull drops them; for
 * example, [{"a":1}, 5] yields one object.
 */
fun JSONArray.objects() = (0 until length()).mapNotNull(::optJSONObject)

/**
 * isNull is true for both a missing key and a JSON null, so either one returns default rather than
 * the string "null".
 */
fun JSONObject.text(key: String, default: String = "") = if (isNull(key)) default else optString(key, default)

/**
 * Serialising and re-parsing makes nested objects and arrays independent of the source.
 */
fun JSONObject.copyJson() = JSONObject(toString())

fun newId() = UUID.randomUUID().toString()

fun today() = LocalDate.now().toString()

fun noteModifiedLabel(note: JSONObject, zone: ZoneId = ZoneId.systemDefault()): String {
    // Prefers the local edit stamp, then updated_at, then created_at; a blank value at each step
    // falls through to the next.
    val stored = note.text("_localUpdatedAt").ifBlank { note.text("updated_at", note.text("created_at")) }
    if (stored.isBlank()) return ""
    // A stamp that Instant.parse rejects yields an empty label instead of throwing.
    val date = runCatching {
        DateTimeFormatter.ofPattern("dd.MM.yyyy 'в' HH:mm", Locale.forLanguageTag("ru"))
            .withZone(zone)
            .format(Instant.parse(stored))
    }.getOrNull() ?: return ""
    return "Изменено $date"
}

/**
 * These keys are the only ones noteBody fills, normalizedNote overwrites, and mergeNote compares.
 */
val noteFields = listOf(
    "title", "description", "privateText", "checklist", "tags", "kind",
    "bucket", "priority", "dueDate", "focusDay",
)

fun noteBody(raw: JSONObject) = JSONObject().apply {
    put("title", raw.text("title"))
    put("description", raw.text("description"))
    // The camelCase key wins; the snake_case key is read only when the camelCase one is missing or
    // null.
    put("privateText", raw.text("privateText", raw.text("private_text")))
    put("checklist", raw.optJSONArray("checklist") ?: JSONArray())
    put("tags", raw.optJSONArray("tags") ?: JSONArray())
    put("kind", raw.text("kind", "task"))
    put("bucket", raw.text("bucket", "inbox"))
    put("priority", raw.text("priority", "medium"))
    // take(10) keeps only the first ten characters, the date part of a longer timestamp; a blank
    // result is stored as JSON null.
    put(
        "dueDate",
        raw.text("dueDate", raw.text("due_date")).take(10).ifBlank { null } ?: JSONObject.NULL,
    )
    put(
        "focusDay",
        raw.text("focusDay", raw.text("focus_day")).take(10).ifBlank { null } ?: JSONObject.NULL,
    )
}

/**
 * Keys outside noteFields, such as the id or timestamps, survive unchanged from raw.
 */
fun normalizedNote(raw: JSONObject) = raw.copyJson().apply {
    val body = noteBody(raw)
    noteFields.forEach { field -> put(field, body.opt(field)) }
}

// Deep structural comparison; a missing value and JSONObject.NULL count as equal.
fun sameJson(a: Any?, b: Any?): Boolean = when {
    // Both key sets must match before each value is compared recursively.
    a is JSONObject && b is JSONObject -> a.keys().asSequence().toSet() == b.keys().asSequence().toSet() &&
        a.keys().asSequence().all { key -> sameJson(a.opt(key), b.opt(key)) }
    a is JSONArray && b is JSONArray -> a.length() == b.length() &&
        (0 until a.length()).all { index -> sameJson(a.opt(index), b.opt(index)) }
    (a == null || a == JSONObject.NULL) && (b == null || b == JSONObject.NULL) -> true
    else -> a == b
}

// Three-way merge: local edits win unless the remote changed the same field differently.
fun mergeNote(base: JSONObject, local: JSONObject, remote: JSONObject): MergeResult {
    // Starting from the remote body means every field left unchanged locally keeps its remote
    // value.
    val merged = noteBody(remote)
    val conflicts = mutableListOf<String>()
    noteFields.forEach { field ->
        if (sameJson(local.opt(field), base.opt(field))) return@forEach
        when {
            // For example, with base priority "medium" and local "high", a remote "medium" or
            // "high" yields "high". A remote "low" is a conflict, and merged keeps "low".
            sameJson(remote.opt(field), base.opt(field)) || sameJson(remote.opt(field), local.opt(field)) ->
                merged.put(field, local.opt(field) ?: JSONObject.NULL)
            else -> conflicts += field
        }
    }
    return MergeResult(merged, conflicts)
}
