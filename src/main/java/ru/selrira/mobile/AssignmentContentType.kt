/*
 * Maps a list index to the content type computed from that item's JSON.
 */
package ru.selrira.mobile

import org.json.JSONObject

class AssignmentContentType(
    private val contentType: (JSONObject) -> Any?,
    private val items: List<JSONObject>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
