package ru.selrira.mobile

// Maps a list index to the caller's content type for the item at that index.
fun <T> outboxSheetContentType(items: List<T>, contentType: (T) -> Any?): (Int) -> Any? =
    { index -> contentType(items[index]) }
