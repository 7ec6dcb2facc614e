/*
 * Maps a list index to the lazy-list key computed from that note's JSON.
 */
package ru.selrira.mobile

import org.json.JSONObject

class NotesListKey(
    private val key: (JSONObject) -> Any,
    private val items: List<JSONObject>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
