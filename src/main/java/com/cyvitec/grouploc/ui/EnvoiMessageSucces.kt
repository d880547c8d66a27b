/*
 * On a successful send, clears the message field, enables the send button again and asks for a
 * sync.
 */
package com.cyvitec.grouploc.ui

import android.widget.EditText

import com.google.android.material.button.MaterialButton
import com.cyvitec.grouploc.data.EtatSession

/** Bloc Main réussi de l’envoi d’un message. */
internal class EnvoiMessageSucces(
    private val champMessage: EditText,
    private val boutonEnvoyer: MaterialButton,
) {
    fun run(): Boolean {
        champMessage.setText("")
        boutonEnvoyer.isEnabled = true
        // Returns tryEmit's result, which is false when the signal could not be emitted without
        // suspending.
        return EtatSession.signalSynchro.tryEmit(Unit)
    }
}
