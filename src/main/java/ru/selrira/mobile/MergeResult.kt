/*
 * Pairs merged JSON data with a list of conflict strings.
 */
package ru.selrira.mobile

import org.json.JSONObject

data class MergeResult(val data: JSONObject, val conflicts: List<String>)
