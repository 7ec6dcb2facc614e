/*
 * Record of one outbox entry: keys, type, JSON payload, optional wire JSON, status, problem.
 */
package ru.selrira.mobile

import org.json.JSONObject

data class Outbox(val id: String, val key: String, val type: String, val payload: JSONObject, val wire: JSONObject?, val status: String, val problem: String)
