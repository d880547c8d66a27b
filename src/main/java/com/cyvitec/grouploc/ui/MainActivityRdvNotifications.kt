/*
 * Toast helpers for rdv results. Success also emits signalSynchro, which the sync loop waits on,
 * so a pass can run early. Errors show the exception message, or "?".
 */
package com.cyvitec.grouploc.ui

import android.widget.Toast
import com.cyvitec.grouploc.R
import com.cyvitec.grouploc.data.EtatSession

internal fun MainActivity.notifierRdvDefini() {
    EtatSession.signalSynchro.tryEmit(Unit)
    Toast.makeText(this, R.string.rdv_defini, Toast.LENGTH_SHORT).show()
}

internal fun MainActivity.notifierErreurRdv(e: Exception) {
    Toast.makeText(
        this,
        getString(R.string.rdv_erreur, e.message ?: "?"),
        Toast.LENGTH_LONG
    ).show()
}
