package com.cyvitec.grouploc.data

import android.content.Context
import android.content.SharedPreferences

import com.cyvitec.grouploc.hosted.HostedSession

/**
 * Réglages persistés (SharedPreferences). Stocke le groupe, le pseudo, l'état de session,
 * le mode hors-ligne, l'affichage de la légende et l'historique des membres.
 * Les anciens réglages FTP peuvent être effacés via [oublierAncienFtp].
 */
class Prefs(context: Context) {

    /**
     * Renaming this file drops every saved setting; MODE_PRIVATE limits it to this app.
     */
    private val p: SharedPreferences =
        context.getSharedPreferences("grouploc_hosted_ui_v1", Context.MODE_PRIVATE)

    /**
     * Empty string when never set, as for pseudo.
     */
    var nomGroupe: String
        get() = p.getString(CLE_GROUPE, "") ?: ""
        set(valeur) = p.edit().putString(CLE_GROUPE, valeur).apply()

    var pseudo: String
        get() = p.getString(CLE_PSEUDO, "") ?: ""
        set(valeur) = p.edit().putString(CLE_PSEUDO, valeur).apply()

    /**
     * False until a session is first recorded.
     */
    var sessionActive: Boolean
        get() = p.getBoolean(CLE_SESSION, false)
        set(valeur) = p.edit().putBoolean(CLE_SESSION, valeur).apply()

    /** Mode hors-ligne. */
    var modeHorsLigne: Boolean
        get() = p.getBoolean(CLE_HORS_LIGNE, false)
        set(valeur) = p.edit().putBoolean(CLE_HORS_LIGNE, valeur).apply()

    /** Affiche la légende des couleurs. */
    var legendeVisible: Boolean
        get() = p.getBoolean(CLE_LEGENDE, true)
        set(valeur) = p.edit().putBoolean(CLE_LEGENDE, valeur).apply()

    /** Membres connus du groupe. */
    var membresConnus: Set<String>
        get() = p.getStringSet(CLE_MEMBRES_CONNUS, emptySet()) ?: emptySet()
        set(valeur) = p.edit().putStringSet(CLE_MEMBRES_CONNUS, valeur).apply()

    /** Groupe auquel l'historique des membres connus correspond. */
    var groupeMembresConnus: String
        get() = p.getString(CLE_GROUPE_MEMBRES_CONNUS, "") ?: ""
        set(valeur) = p.edit().putString(CLE_GROUPE_MEMBRES_CONNUS, valeur).apply()

    /** Dernier message de chat vu (horodatage ms). */
    var dernierMessageVuMs: Long
        get() = p.getLong(CLE_DERNIER_MESSAGE, 0L)
        set(valeur) = p.edit().putLong(CLE_DERNIER_MESSAGE, valeur).apply()

    /** Latence de la dernière synchro aller-retour (ms) ; 0 si inconnue. */
    var derniereLatenceSynchroMs: Long
        get() = p.getLong(CLE_DERNIERE_LATENCE, 0L)
        set(valeur) = p.edit().putLong(CLE_DERNIERE_LATENCE, valeur).apply()

    /** Vrai si cet appareil dispose d'une admission serveur valide. */
    val serveurConfigure: Boolean get() = HostedSession.admitted()

    /** Supprime tout ancien stockage FTP lorsqu'il existe encore. */
    fun oublierAncienFtp() {
        // Runs only if the host or password key remains, which avoids a needless write; the other
        // old keys go with them.
        if (p.contains(CLE_HOTE) || p.contains(CLE_MDP_FTP)) {
            // apply() updates memory at once and writes to disk in the background.
            p.edit()
                .remove(CLE_HOTE)
                .remove(CLE_PORT)
                .remove(CLE_UTILISATEUR)
                .remove(CLE_MDP_FTP)
                .remove(CLE_DOSSIER)
                .apply()
        }
    }

    /**
     * These strings are the stored key names; changing one loses the value saved under it.
     */
    companion object {
        private const val CLE_GROUPE = "groupe"
        private const val CLE_PSEUDO = "pseudo"
        private const val CLE_SESSION = "session_active"
        private const val CLE_HORS_LIGNE = "mode_hors_ligne"
        private const val CLE_LEGENDE = "legende_visible"
        private const val CLE_MEMBRES_CONNUS = "membres_connus"
        private const val CLE_GROUPE_MEMBRES_CONNUS = "groupe_membres_connus"
        private const val CLE_DERNIER_MESSAGE = "dernier_message_vu_ms"
        private const val CLE_DERNIERE_LATENCE = "derniere_latence_synchro_ms"
        // Anciennes clés FTP, utilisées seulement pour le nettoyage.
        private const val CLE_HOTE = "hote"
        /**
         * Removed with host and password, never checked on their own.
         */
        private const val CLE_PORT = "port"
        private const val CLE_UTILISATEUR = "utilisateur"
        private const val CLE_MDP_FTP = "mdp_ftp"
        private const val CLE_DOSSIER = "dossier"
    }
}
