/*
 * Key function that yields null for every index it is given.
 */
package ru.selrira.mobile

class OutboxSheetDefaultKey : (Int) -> Any? {
            override fun invoke(index: Int): Any? = null
        }
