package com.cyvitec.grouploc.ui

/**
 * Retire le rendez-vous commun.
 */
internal fun MainActivity.supprimerRdv() {
    // The repository handles the whole removal, and no view is updated here.
    depot.supprimerRdv()
}
