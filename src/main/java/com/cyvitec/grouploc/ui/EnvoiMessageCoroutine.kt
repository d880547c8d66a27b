/*
 * Sends one chat message through the activity's depot, then switches to the main thread to run
 * either the success block or the failure block with the caught exception.
 */
package com.cyvitec.grouploc.ui

import android.widget.EditText

import com.google.android.material.button.MaterialButton

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Bloc coroutine de l’envoi d’un message depuis le chat. */
internal class EnvoiMessageCoroutine(
    private val activity: MainActivity,
    private val texte: String,
    private val champMessage: EditText,
    private val boutonEnvoyer: MaterialButton,
) {
    suspend fun run() {
        try {
            // This call runs on the caller's dispatcher; only the view updates move to
            // Dispatchers.Main.
            activity.depot.envoyerMessage(texte)
            withContext(Dispatchers.Main) { EnvoiMessageSucces(champMessage, boutonEnvoyer).run() }
        } catch (e: Exception) {
            withContext(Dispatchers.Main) { EchecEnvoiMessage(boutonEnvoyer, activity, e).run() }
        }
    }
}
