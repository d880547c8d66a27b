package com.cyvitec.grouploc

import android.app.Activity
import android.content.Intent
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import com.cyvitec.grouploc.data.Prefs
import com.cyvitec.grouploc.hosted.HostedSession
import com.cyvitec.grouploc.ui.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The login screen, from the launcher, against the stand-ins of stubs/. */
@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    private lateinit var ecran: Activity

    @Before fun demarrer() {
        nettoyer()
        lancer()
    }

    private fun lancer() {
        val app = RuntimeEnvironment.getApplication()
        val lanceur = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        ecran = Robolectric.buildActivity(Class.forName(lanceur.component!!.className) as Class<Activity>, lanceur).setup().get()
    }

    @After fun fermer() { runCatching { HostedSession.invalidate() } }

    private fun page(titre: String) = attendre("page $titre") { ecran.textes().first().startsWith(titre) }
    private fun statut(texte: String) = attendre("statut $texte") { texte in ecran.textes() }

    private fun seConnecter(email: String = "alice@famille.example", motDePasse: String = "alice-secret", code: String = "") {
        if ("Utiliser un espace hébergé" in ecran.textes()) ecran.cliquer("Utiliser un espace hébergé")
        ecran.saisir("Adresse e-mail", email)
        ecran.saisir("Mot de passe du compte", motDePasse)
        ecran.saisir("Code MFA (si activé)", code)
        ecran.cliquer("Se connecter")
    }

    private fun ouvrirFamille() {
        seConnecter()
        page("Choisir la famille")
        ecran.cliquer("Famille Martin\n$ESPACE")
        page("Groupes privés — Famille Martin")
    }

    @Test fun lancementOuvreLaPageDeChoixDuMode() {
        val textes = ecran.textes()
        println("Premier écran :\n" + textes.joinToString("\n") { "  $it" })
        assertEquals("Choisir le mode\nGroup_Loc 2.0.0 (9)", textes.first())
        assertTrue(textes.containsAll(listOf("Utiliser un espace hébergé", "Vérifier les mises à jour HTTPS")))
    }

    @Test fun connexionCentraleAvecMotDePasseEtCodeMfa() {
        seConnecter(motDePasse = "faux")
        statut("Connexion expirée ou code MFA requis : reconnectez-vous")
        ecran.cliquer("Retour au choix du mode")
        seConnecter("denis@famille.example", "denis-secret")
        statut("Connexion expirée ou code MFA requis : reconnectez-vous")
        ecran.cliquer("Retour au choix du mode")
        seConnecter("denis@famille.example", "denis-secret", "246810")
        page("Choisir la famille")
        assertTrue("Famille Martin\n$ESPACE" in ecran.textes())
        assertTrue(ecran.textes().none { it.startsWith("Voisins") })
    }

    @Test fun repriseDeLaSessionDeCetAppareil() {
        ecran.cliquer("Utiliser un espace hébergé")
        ecran.cliquer("Reprendre la session centrale de cet appareil")
        statut("Aucune session enregistrée : connectez-vous")
        seConnecter()
        page("Choisir la famille")
        // The app opens again: the refresh token saved on this device resumes the account.
        lancer()
        ecran.cliquer("Utiliser un espace hébergé")
        ecran.cliquer("Reprendre la session centrale de cet appareil")
        page("Choisir la famille")
        assertTrue("Famille Martin\n$ESPACE" in ecran.textes())
    }

    @Test fun ouvrirUnEspaceListeOuSaisi() {
        seConnecter()
        page("Choisir la famille")
        ecran.saisir("https://famille.grouploc.hote.example", "https://martin.example.org")
        ecran.cliquer("Ouvrir cette adresse d’espace")
        statut("Seuls les espaces *.grouploc.hosting.example sont autorisés")
        ecran.saisir("https://famille.grouploc.hote.example", "https://inconnu.grouploc.hosting.example")
        ecran.cliquer("Ouvrir cette adresse d’espace")
        statut("Cet espace n’est pas attribué à ce compte")
        ecran.saisir("https://famille.grouploc.hote.example", ESPACE)
        ecran.cliquer("Ouvrir cette adresse d’espace")
        page("Groupes privés — Famille Martin")
        assertTrue(ecran.textes().any { it.startsWith("Compte : Alice · u-alice") })
    }

    @Test fun leResponsableCreeUnGroupeVide() {
        ouvrirFamille()
        ecran.saisir("Nom du nouveau groupe", "   ")
        ecran.cliquer("Créer un groupe vide")
        statut("Nom requis (80 caractères maximum)")
        ecran.saisir("Nom du nouveau groupe", "Randonnée du dimanche")
        ecran.cliquer("Créer un groupe vide")
        attendre("groupe créé") { ecran.textes().any { it.startsWith("Randonnée du dimanche — Responsable\n") } }
    }

    /** Clicks the first button labelled [libelle] that follows the line [ligne]. */
    private fun cliquerApres(ligne: String, libelle: String) {
        val vues = ecran.window.decorView.vues().filterIsInstance<android.widget.TextView>()
        vues.drop(vues.indexOfFirst { it.text == ligne }).first { it.text == libelle }.performClick()
    }

    @Test fun leResponsableGereLesMembresDUnGroupe() {
        val nom = "Équipe " + System.nanoTime()
        Compte.appel("POST", "$FAMILLE/groups", org.json.JSONObject().put("name", nom), alice().jeton)
        ouvrirFamille()
        ecran.cliquer("Gérer les membres — $nom")
        page("Attribution — $nom")
        assertTrue("Alice · u-alice — membre du groupe" in ecran.textes())
        cliquerApres("Bruno · u-bruno", "Autoriser en écriture")
        attendre("Bruno ajouté") { "Bruno · u-bruno — membre du groupe" in ecran.textes() }
        cliquerApres("Chloé · u-chloe", "Autoriser en lecture seule")
        attendre("Chloé ajoutée") { "Chloé · u-chloe — membre du groupe" in ecran.textes() }
        val roles = bruno().let { Compte.appel("GET", "$FAMILLE/groups", jeton = it.jeton) }.toString()
        assertTrue(roles, roles.contains("\"name\":\"$nom\",\"role\":\"editor\""))
        cliquerApres("Bruno · u-bruno — membre du groupe", "Retirer l’accès au groupe")
        attendre("Bruno retiré") { "Bruno · u-bruno" in ecran.textes() }
    }

    @Test fun choisirUnGroupeOuvreLaCarte() {
        val nom = "Pique-nique " + System.nanoTime()
        alice().also { Compte.appel("POST", "$FAMILLE/groups", org.json.JSONObject().put("name", nom), it.jeton) }
        ouvrirFamille()
        ecran.window.decorView.vues().filterIsInstance<android.widget.Button>().first { it.text.startsWith("$nom — Responsable") }.performClick()
        attendre("carte ouverte") { ecran.isFinishing }
        assertEquals(MainActivity::class.java.name, shadowOf(ecran).nextStartedActivity.component!!.className)
        val prefs = Prefs(ecran)
        assertEquals(nom, prefs.nomGroupe)
        assertEquals("Alice · u-alice", prefs.pseudo)
        assertTrue(prefs.serveurConfigure)
    }

    @Test fun changerDEspacePuisSeDeconnecter() {
        ouvrirFamille()
        ecran.cliquer("Changer d’espace")
        page("Choisir la famille")
        assertTrue("Voisins\nhttps://voisins.grouploc.hosting.example" in ecran.textes())
        ecran.cliquer("Déconnexion du compte")
        page("Connexion au compte central")
        ecran.cliquer("Reprendre la session centrale de cet appareil")
        statut("Aucune session enregistrée : connectez-vous")
    }

    @Test fun miseAJourDepuisLEcranDeConnexion() {
        shadowOf(ecran.packageManager).setCanRequestPackageInstalls(false)
        ecran.cliquer("Vérifier les mises à jour HTTPS")
        attendre("dialogue") { ShadowDialog.getLatestDialog()?.isShowing == true }
        val boite = dialogue() as AlertDialog
        assertTrue(boite.textes().containsAll(listOf("Version 2.1.0", "Itinéraire plus précis\nCorrections du chat")))
        // Install permission missing: the system setting for this package opens first.
        boite.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        attendre("réglage") { shadowOf(ecran).peekNextStartedActivity() != null }
        val reglage = shadowOf(ecran).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, reglage.action)
        assertEquals("package:com.cyvitec.grouploc", reglage.dataString)
        // Granted: the installer opens on the downloaded APK.
        shadowOf(ecran.packageManager).setCanRequestPackageInstalls(true)
        shadowOf(ecran).receiveResult(reglage, Activity.RESULT_OK, null)
        val installeur = shadowOf(ecran).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installeur.action)
        assertEquals("application/vnd.android.package-archive", installeur.type)
        assertEquals("content://com.cyvitec.grouploc.fichiers/maj/grouploc-2.1.0.apk", installeur.dataString)
    }
}
