/*
 * Maps a list index, boxed as any Number, to the content type of the item at that index, which may
 * be null.
 */
package ru.selrira.mobile

class DayScreenTypeLambda2<T>(
  private val contentType: Function1<T, Any?>,
  private val items: List<T>,
) : Function1<Any?, Any?> {
  override fun invoke(index: Any?): Any? = invoke((index as Number).toInt())

  fun invoke(i: Int): Any? {
    return contentType(items[i])
  }
}
