package com.cyvitec.grouploc.ui

import android.widget.Toast

/**
 * Affiche un toast signalant que le téléchargement de la mise à jour a échoué.
 */
internal fun MainActivity.afficherEchecTelechargement(e: Exception) {
    // If e.message is null, the string template prints the text "null".
    Toast.makeText(this, "Échec du téléchargement : ${e.message}", Toast.LENGTH_LONG).show()
}
