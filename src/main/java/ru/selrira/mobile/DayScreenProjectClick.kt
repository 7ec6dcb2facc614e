/*
 * Click handler that passes the project's and then the task's "id" texts to onTask when invoked.
 */
package ru.selrira.mobile

import org.json.JSONObject

internal class DayScreenProjectClick(
  private val onTask: Function2<String, String, Unit>,
  private val project: JSONObject,
  private val task: JSONObject,
) : Function0<Unit> {
  override fun invoke() {
    onTask(project.text("id"), task.text("id"))
  }
}
