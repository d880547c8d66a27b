package com.cyvitec.grouploc.ui

import android.widget.Toast
import com.cyvitec.grouploc.update.GestionnaireMaj
import java.io.File

/**
 * Annonce que le téléchargement est terminé puis déclenche l'installateur
 * système via [GestionnaireMaj].
 */
internal fun MainActivity.afficherInstallation(apk: File) {
    Toast.makeText(this, "✅ Téléchargement terminé", Toast.LENGTH_SHORT).show()
    // launcherInstallation is passed through, so the system installer is started from this
    // activity.
    GestionnaireMaj.installer(this, apk, launcherInstallation)
}
