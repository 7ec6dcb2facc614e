/*
 * Hands the key and keepCopy flag to the repository's discard call.
 */
package ru.selrira.mobile

suspend fun discardPlanoDraft(repository: PlanoRepository, key: String, keepCopy: Boolean) {
    repository.discard(key, keepCopy)
}
