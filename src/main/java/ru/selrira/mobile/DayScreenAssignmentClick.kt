/*
 * Click handler that passes the text read under "id" from the assignment to onAssignment when
 * invoked.
 */
package ru.selrira.mobile

import org.json.JSONObject

internal class DayScreenAssignmentClick(
  private val onAssignment: Function1<String, Unit>,
  private val assignment: JSONObject,
) : Function0<Unit> {
  override fun invoke() {
    onAssignment(assignment.text("id"))
  }
}
