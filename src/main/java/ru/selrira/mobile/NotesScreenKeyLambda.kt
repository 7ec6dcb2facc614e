/*
 * Maps a list index, boxed as any Number, to the key computed for the item at that index.
 */
package ru.selrira.mobile

class NotesScreenKeyLambda<T>(
  private val key: Function1<T, Any>,
  private val items: List<T>,
) : Function1<Any?, Any?> {
  override fun invoke(index: Any?): Any? = invoke((index as Number).toInt())

  fun invoke(i: Int): Any {
    return key(items[i])
  }
}
