/*
 * A key function that ignores its argument and always returns null.
 */
package ru.selrira.mobile

private object NullItemKey : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? = null
}
