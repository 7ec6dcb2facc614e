package ru.selrira.mobile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import org.json.JSONObject

class DayScreenProjectItem(
  private val projects: List<Pair<JSONObject, JSONObject>>,
  private val onProject: Function2<String, String, Unit>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
  override fun invoke(
    p1: LazyItemScope,
    p2: Int,
    p3: Composer,
    p4: Int,
  ) {
    var p4: Int = p4
    sourceInformation(p3, "C178@8826L22:LazyDsl.kt#428nma")
    // If the caller left the p1 bits unset, compare p1 now: 4 means changed, 2 means same.
    if ((p4 and 6 == 0)) {
      p4 = p4 or (if (p3.changed(p1)) 4 else 2)
    }
    // Same for the index p2, using bit 32 for changed and 16 for same.
    if ((p4 and 48 == 0)) {
      p4 = p4 or (if (p3.changed(p2)) 32 else 16)
    }
    // The body is skipped only when p4 and 147 equals 146 and shouldExecute agrees.
    if (p3.shouldExecute(p4 and 147 != 146, p4 and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(
            -632812321,
            p4,
            -1,
            "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)",
        )
      }

      // p2 is the list index; an index outside projects throws.
      val (project, task) = projects[p2]
      p3.startReplaceGroup(-1446856160)
      sourceInformation(p3, "C*169@18990L38,169@18884L144:MainActivity.kt#lcrh2m")
      val title = task.text("name")
      val subtitle = "${project.text("name")} · до ${task.text("end")}"
      // optInt gives 0 when "progress" is missing or not a number, showing "0%".
      val meta = "Задача проекта · ${task.optInt("progress")}%"
      // Remembered click handler, recreated when the callback or the item changes.
      sourceInformationMarkerStart(p3, -1709237479, "CC(remember):MainActivity.kt#9igjgp")
      // Uses non-short-circuit or, so every changed check runs each time and the slot reads stay
      // in order.
      val invalid = p3.changed(onProject) or p3.changedInstance(project) or p3.changedInstance(task)
      var onClick = p3.rememberedValue()
      // Composer.Empty means nothing has been remembered yet.
      if (invalid || onClick === Composer.Empty) {
        onClick = DayScreenProjectClick(onProject, project, task)
        p3.updateRememberedValue(onClick)
      }
      sourceInformationMarkerEnd(p3)
      @Suppress("UNCHECKED_CAST")
      ItemCard(
          title = title,
          subtitle = subtitle,
          meta = meta,
          onClick = onClick as Function0<Unit>,
          p3,
          0,
          0,
      )
      p3.endReplaceGroup()
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      p3.skipToGroupEnd()
    }
  }
}
