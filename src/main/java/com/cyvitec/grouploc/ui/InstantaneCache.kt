/*
 * Returns the cached Instantane from the activity's depot; it must be called from a coroutine
 * because the lookup suspends.
 */
package com.cyvitec.grouploc.ui

import com.cyvitec.grouploc.repo.GroupeRepository

/** Bloc `depot.instantaneEnCache()` du rapport de diagnostic. */
internal class InstantaneCache(
    private val activity: MainActivity,
) {
    suspend fun run(): GroupeRepository.Instantane {
        return activity.depot.instantaneEnCache()
    }
}
