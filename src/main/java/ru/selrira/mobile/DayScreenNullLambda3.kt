package ru.selrira.mobile

// Default content type for the assignment items: none.
object DayScreenNullLambda3 : Function1<Any?, Void?> {
  /**
   * Ignores the item and always returns null as its content type.
   */
  override fun invoke(item: Any?): Void? = null
}
