/*
 * Passes logout to the repository and keeps no state of its own.
 */
package ru.selrira.mobile

suspend fun logout(repository: PlanoRepository) {
    repository.logout()
}
