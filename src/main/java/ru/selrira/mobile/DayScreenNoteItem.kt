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

class DayScreenNoteItem(
  private val notes: List<JSONObject>,
  private val onNote: Function1<String, Unit>,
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

      // p2 is the list index; an index outside notes throws.
      val note = notes[p2]
      p3.startReplaceGroup(-1653943650)
      sourceInformation(p3, "C*170@19138L24,170@19084L78:MainActivity.kt#lcrh2m")
      val title = note.text("title")
      // Remembered click handler, recreated when the callback or the item changes.
      sourceInformationMarkerStart(p3, -2131561329, "CC(remember):MainActivity.kt#9igjgp")
      // Non-short-circuit or runs both checks every time, keeping slot reads in order.
      val invalid = p3.changed(onNote) or p3.changedInstance(note)
      var onClick = p3.rememberedValue()
      // Composer.Empty means no handler has been remembered yet.
      if (invalid || onClick === Composer.Empty) {
        onClick = DayScreenNoteClick(onNote, note)
        p3.updateRememberedValue(onClick)
      }
      sourceInformationMarkerEnd(p3)
      @Suppress("UNCHECKED_CAST")
      ItemCard(
          title = title,
          subtitle = "Личная запись",
          meta = "На сегодня",
          onClick = onClick as Function0<Unit>,
          p3,
          432,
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
