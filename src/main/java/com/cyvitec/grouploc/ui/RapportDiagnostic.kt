package com.cyvitec.grouploc.ui

/** Bloc `construireRapportDiagnostic()` de l’affichage du diagnostic. */
internal class RapportDiagnostic(
    private val activity: MainActivity,
) {
    /**
     * Returns the activity's report unchanged. Callers must be in a coroutine.
     */
    suspend fun run(): String {
        return activity.construireRapportDiagnostic()
    }
}
