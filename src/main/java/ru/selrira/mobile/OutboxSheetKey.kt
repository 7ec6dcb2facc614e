package ru.selrira.mobile

// Maps a list index to the caller's key for the item at that index.
fun <T> outboxSheetKey(items: List<T>, key: (T) -> Any): (Int) -> Any =
    { index -> key(items[index]) }
