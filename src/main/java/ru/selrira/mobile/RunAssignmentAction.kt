/*
 * Sends an action and comment for the assignment with the given "id" to the repository.
 */
package ru.selrira.mobile

import org.json.JSONObject

suspend fun runAssignmentAction(
    repository: PlanoRepository,
    assignment: JSONObject,
    action: String,
    comment: String,
) {
    repository.assignmentAction(assignment.text("id"), action, comment)
}
