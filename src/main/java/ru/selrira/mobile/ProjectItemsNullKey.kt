/*
 * A key function that gives null for every item.
 */
package ru.selrira.mobile

private object ProjectItemsNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
