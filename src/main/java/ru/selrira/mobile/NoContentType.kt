package ru.selrira.mobile

import org.json.JSONObject

// Default content type for list items: none.
object NoContentType : (JSONObject) -> Nothing? {
    /**
     * Every item gets the same null, so all share one content type.
     */
    override fun invoke(item: JSONObject): Nothing? = null
}
