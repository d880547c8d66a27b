/*
 * Handles a failed chat send on the main thread by enabling the send button again and showing a
 * long toast with the error text.
 */
package com.cyvitec.grouploc.ui

import android.widget.Toast

import com.google.android.material.button.MaterialButton
import com.cyvitec.grouploc.R

/** Bloc Main erreur d’envoi message. */
internal class EchecEnvoiMessage(
    private val boutonEnvoyer: MaterialButton,
    private val activity: MainActivity,
    private val e: Exception,
) {
    fun run() {
        boutonEnvoyer.isEnabled = true
        // Uses "?" in the text when the exception carries no message.
        Toast.makeText(
            activity,
            activity.getString(R.string.chat_erreur_envoi, e.message ?: "?"),
            Toast.LENGTH_LONG
        ).show()
    }
}
