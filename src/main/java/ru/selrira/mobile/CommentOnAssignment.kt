/*
 * Posts a comment on the assignment identified by its "id" field.
 */
package ru.selrira.mobile

import org.json.JSONObject

suspend fun commentOnAssignment(
    repository: PlanoRepository,
    assignment: JSONObject,
    comment: String,
) {
    repository.comment(assignment.text("id"), comment)
}
