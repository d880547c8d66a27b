/*
 * Runs MainActivity under Robolectric against the HTTPS services that the Compte helper reaches
 * directly. Other accounts set up each scene first by creating a group and posting positions,
 * messages or a meeting point. ouvrirCarte then signs this device in, selects the group and opens
 * the map. Each test drives the toolbar menu, dialogs and buttons, then waits with attendre until
 * the views or the shared EtatSession and HostedSession state match. Tests that edit the published
 * version.json save it first and put it back in a finally block, so later tests see it unchanged.
 */
package com.cyvitec.grouploc

import android.Manifest
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.cyvitec.grouploc.data.EtatSession
import com.cyvitec.grouploc.data.Position
import com.cyvitec.grouploc.data.Prefs
import com.cyvitec.grouploc.hosted.HostedSession
import com.cyvitec.grouploc.location.LocationService
import com.cyvitec.grouploc.ui.LoginActivity
import com.cyvitec.grouploc.ui.MainActivity
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The map screen of a group chosen on the login screen, against the stand-ins of stubs/. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun vider() = nettoyer()
    /**
     * runCatching keeps an exception thrown by invalidate during teardown from replacing the
     * test's own outcome.
     */
    @After fun fermer() { runCatching { HostedSession.invalidate() } }

    /**
     * Markers are identified only by title, such as "Bruno · u-bruno" for a member or "<label> —
     * …" for a meeting point.
     */
    private fun MainActivity.marqueurs() = binding.carte.overlays.filterIsInstance<Marker>().map { it.title }
    /**
     * Matches the latest toast's text exactly, so a toast with the same text left over from an
     * earlier step would also satisfy it.
     */
    private fun toast(texte: String) = attendre("toast $texte") { ShadowToast.getTextOfLatestToast() == texte }
    /**
     * avant is the dialog that was showing before the action, so an already open dialog is not
     * taken for the new one; the cast fails if the new dialog is not an androidx AlertDialog.
     */
    private fun nouveauDialogue(avant: android.app.Dialog?): AlertDialog {
        attendre("dialogue") { ShadowDialog.getLatestDialog().let { it != null && it !== avant && it.isShowing } }
        return dialogue() as AlertDialog
    }
    /**
     * The latest dialog is captured before the menu entry runs, so only the dialog that entry
     * opens is accepted.
     */
    private fun MainActivity.menuDialogue(titre: String): AlertDialog = ShadowDialog.getLatestDialog().let { avant -> menu(titre); nouveauDialogue(avant) }

    @Test fun laCarteMontreLesMembresEtLeRendezVous() {
        val alice = alice()
        val groupe = alice.creerGroupe(mapOf("u-bruno" to "editor", "u-denis" to "editor"))
        bruno().position(groupe, 45.7600, 4.8400)
        // A position older than five minutes is left off the map.
        Compte("denis@famille.example", "denis-secret", "246810").position(groupe, 45.7700, 4.8300, ilYaMs = 6 * 60_000)
        // The "*" precondition creates the meeting point when none exists; the DELETE further down
        // passes "1", the tag this test expects after this single PUT.
        alice.groupe(groupe, "/rendezvous", "PUT", JSONObject().put("latitude", 45.765).put("longitude", 4.835).put("label", "Place Bellecour").put("targetAt", 1_800_000_000_000), mapOf("If-Match" to "*"))
        // ouvrirCarte returns only after the first sync, so the markers checked below are already
        // loaded.
        val carte = ouvrirCarte(groupe)
        assertEquals("Privé — GPS non partagé", carte.binding.txtStatut.text.toString())
        assertEquals("@Alice · u-alice • 2 membre(s)", carte.binding.barre.subtitle.toString())
        assertTrue(carte.marqueurs().toString(), "Bruno · u-bruno" in carte.marqueurs() && carte.marqueurs().none { it.startsWith("Denis") })
        assertTrue(carte.marqueurs().any { it.startsWith("Place Bellecour — ") })
        // The 15 s loop: the next pass brings the meeting point's removal.
        alice.groupe(groupe, "/rendezvous", "DELETE", entetes = mapOf("If-Match" to "\"1\""))
        // idleFor moves the looper clock forward 15 s so the periodic pass fires; attendre then
        // only idles without moving the clock, which lets the network reply get delivered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
        attendre("rendez-vous retiré") { carte.marqueurs().none { it.startsWith("Place Bellecour") } }
    }

    @Test fun horsConnexionLaCarteReprendLInstantaneDuGroupe() {
        val groupe = alice().creerGroupe(mapOf("u-bruno" to "editor"))
        bruno().position(groupe, 45.76, 4.84)
        val carte = ouvrirCarte(groupe)
        // The shared list is emptied first, so the assertion after the block can only pass if the
        // offline path refills it from this group's cache.
        EtatSession.membres.value = emptyList()
        // sansReseau puts the normal socket factory back when the block returns, so the later
        // checks are unaffected.
        sansReseau {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
            attendre("hors connexion") { carte.binding.txtStatut.text == "Hors connexion — cache de ce groupe uniquement" }
        }
        assertEquals(listOf("Bruno · u-bruno"), EtatSession.membres.value.map { it.pseudo })
        // Losing the network does not end the session.
        assertTrue(HostedSession.admitted())
    }

    @Test fun partagerPuisArreterMaPosition() {
        val groupe = alice().creerGroupe(mapOf("u-bruno" to "editor"))
        val carte = ouvrirCarte(groupe)
        // Permissions are granted before the menu action, so no permission prompt gets in the way.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        carte.menu("Partager ma position")
        // Starting to share sets both flags at once: sharing is turned on and modeHorsLigne is
        // turned off.
        attendre("partage") { HostedSession.sharing && !Prefs(app).modeHorsLigne }
        // nextStartedService consumes the recorded intent, which is then reused to build the real
        // service below.
        val demande = shadowOf(carte).nextStartedService
        assertEquals(LocationService.ACTION_SHARE, demande.action)
        // The first toolbar entry is hidden while sharing.
        assertFalse(carte.binding.barre.menu.getItem(0).isVisible)
        // The service in the foreground publishes the GPS fix.
        val gps = app.getSystemService(LocationManager::class.java)
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // The service is created with the same intent and given one start command (flags 0,
        // startId 1), as the system would deliver ACTION_SHARE.
        val service = Robolectric.buildService(LocationService::class.java, demande).create().startCommand(0, 1).get()
        assertTrue(shadowOf(service).isLastForegroundNotificationAttached)
        // The first fix is sent once 10 s of uptime have passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
        shadowOf(gps).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            // Both the wall-clock time and the elapsed-realtime stamp come from the current
            // clocks, so the fix counts as fresh.
            latitude = 45.75; longitude = 4.85; accuracy = 5f; time = System.currentTimeMillis()
            elapsedRealtimeNanos = android.os.SystemClock.elapsedRealtimeNanos()
        })
        val vu = bruno()
        // The bruno() account posted no position in this test, so the single member seen on the
        // server is this device's own published fix.
        attendre("position publiée") { vu.groupe(groupe, "/state").getJSONArray("members").length() == 1 }
        attendre("mon marqueur") { "Moi" in carte.marqueurs() }
        carte.menu("Arrêter le partage")
        attendre("arrêt") { !HostedSession.sharing && Prefs(app).modeHorsLigne }
        assertEquals(LocationService::class.java.name, shadowOf(carte).nextStoppedService.component!!.className)
        // Once sharing stops, the server lists no position at all.
        assertEquals(0, vu.groupe(groupe, "/state").getJSONArray("members").length())
    }

    @Test fun unLecteurNePeutPasPartager() {
        val groupe = alice().creerGroupe(mapOf("u-chloe" to "viewer"))
        val carte = ouvrirCarte(groupe, "chloe@famille.example", "chloe-secret")
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        carte.menu("Partager ma position")
        // Only the prefix is matched, because the rest of the toast text is the refusal message
        // returned for the viewer role.
        attendre("refus") { ShadowToast.getTextOfLatestToast()?.startsWith("Partage impossible") == true }
        assertFalse(HostedSession.sharing)
        assertNull(shadowOf(carte).nextStartedService)
        // The refusal starts no service and leaves the session signed in.
        assertTrue(HostedSession.admitted())
    }

    @Test fun discussionDuGroupe() {
        val groupe = alice().creerGroupe(mapOf("u-bruno" to "editor"))
        bruno().groupe(groupe, "/messages", "POST", JSONObject().put("messageId", "m-1").put("text", "On part à 10 h"))
        val carte = ouvrirCarte(groupe)
        val chat = carte.menuDialogue("Discussion")
        attendre("bulle de Bruno") { chat.textes().any { it.startsWith("Bruno · u-bruno · ") && it.endsWith("\nOn part à 10 h") } }
        // single() fails if the chat dialog holds no text field or more than one.
        val champ = chat.window!!.decorView.vues().filterIsInstance<EditText>().single()
        // An empty message is refused and the button comes back.
        chat.window!!.decorView.cliquer("Envoyer")
        // "Failed requirement." is the default message Kotlin's require gives when no message is
        // supplied, so the empty text is rejected by a require check.
        toast("Message non envoyé : Failed requirement.")
        champ.setText("J’arrive")
        chat.window!!.decorView.cliquer("Envoyer")
        // signalSynchro brings the new message without waiting for the 15 s pass.
        attendre("ma bulle") { chat.textes().any { it.startsWith("Alice · u-alice · ") && it.endsWith("\nJ’arrive") } }
        // The field is cleared only after a send succeeds.
        assertEquals("", champ.text.toString())
    }

    @Test fun definirPuisSupprimerLeRendezVous() {
        val groupe = alice().creerGroupe(mapOf("u-bruno" to "editor"))
        val carte = ouvrirCarte(groupe)
        val boite = carte.menuDialogue("Définir le rendez-vous ici")
        // Only the first text field, the label, is filled in; the other fields keep their
        // defaults.
        boite.window!!.decorView.vues().filterIsInstance<EditText>().first().setText("Gare")
        boite.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        toast("Rendez-vous défini")
        attendre("marqueur du rendez-vous") { carte.marqueurs().any { it.startsWith("Gare — ") } }
        // The label is read back through another account, which shows it reached the server.
        assertEquals("Gare", bruno().groupe(groupe, "/state").getJSONObject("rendezvous").getString("label"))
        carte.menu("Supprimer le rendez-vous")
        attendre("rendez-vous supprimé") { carte.marqueurs().none { it.startsWith("Gare") } }
        // org.json isNull is true both for an explicit null and for a missing key.
        assertTrue(bruno().groupe(groupe, "/state").isNull("rendezvous"))
    }

    @Test fun supprimerUnRendezVousChangeEntreTempsEstRefuse() {
        val groupe = alice().creerGroupe(mapOf("u-bruno" to "editor"))
        // This second alice() login is the one used for setting up the point and for the final
        // read.
        val alice = alice()
        alice.groupe(groupe, "/rendezvous", "PUT", JSONObject().put("latitude", 45.0).put("longitude", 4.0).put("label", "Parc").put("targetAt", 0), mapOf("If-Match" to "*"))
        val carte = ouvrirCarte(groupe)
        // The change is made after the map has loaded, so the version the screen holds is stale
        // when it tries the delete.
        bruno().groupe(groupe, "/rendezvous", "PUT", JSONObject().put("latitude", 45.1).put("longitude", 4.1).put("label", "Plage").put("targetAt", 0), mapOf("If-Match" to "\"1\""))
        carte.menu("Supprimer le rendez-vous")
        toast("Rendez-vous impossible : Le rendez-vous a changé : actualisez avant de réessayer")
        // The refused delete left the newer point in place.
        assertEquals("Plage", alice.groupe(groupe, "/state").getJSONObject("rendezvous").getString("label"))
    }

    private fun allerVersBruno(carte: MainActivity) {
        // Setting the own position directly in EtatSession gives the route a starting point
        // without any GPS.
        EtatSession.maPosition.value = Position(45.7500, 4.8500)
        carte.binding.btnMembres.performClick()
        val feuille = dialogue()
        // containsAll only checks that these texts are present, so other texts in the sheet do not
        // fail it.
        assertTrue(feuille.textes().toString(), feuille.textes().containsAll(listOf("Membres du groupe (1)", "Bruno · u-bruno")))
        feuille.window!!.decorView.cliquer("Aller vers")
        attendre("bandeau") { carte.binding.carteItineraire.visibility == View.VISIBLE }
        // Exactly one route line is drawn.
        assertEquals(1, carte.binding.carte.overlays.filterIsInstance<Polyline>().size)
    }

    @Test fun itineraireVersUnMembre() {
        val groupe = alice().creerGroupe(mapOf("u-bruno" to "editor"))
        // This point shares its longitude with the own position (45.75, 4.85) and lies 0.01° of
        // latitude away, about 1.1 km, which is the "1,1 km" shown below.
        bruno().position(groupe, 45.7600, 4.8500)
        val carte = ouvrirCarte(groupe)
        allerVersBruno(carte)
        assertEquals("🧭 Vers Bruno · u-bruno : 1,1 km • ⏱️ 13 min 🛣️", carte.binding.txtItineraire.text.toString())
        // The routed line has 3 points, unlike a straight two-point segment.
        assertEquals(3, carte.binding.carte.overlays.filterIsInstance<Polyline>().single().actualPoints.size)
        carte.binding.btnAnnulerItineraire.performClick()
        assertEquals(View.GONE, carte.binding.carteItineraire.visibility)
        assertTrue(carte.binding.carte.overlays.none { it is Polyline })
        // Cancelling the route clears the shared target as well as the banner and the line.
        assertNull(EtatSession.cibleItineraire.value)
        // Without the routing service: the straight line, at walking pace.
        sansReseau { allerVersBruno(carte) }
        // The distance and time are the same as for the routed case; only the suffix marks the
        // straight-line estimate.
        assertEquals("🧭 Vers Bruno · u-bruno : 1,1 km • ⏱️ 13 min ➖ (à vol d’oiseau)", carte.binding.txtItineraire.text.toString())
    }

    @Test fun legendeAfficheeOuMasquee() {
        val groupe = alice().creerGroupe(emptyMap())
        val carte = ouvrirCarte(groupe)
        assertEquals(View.VISIBLE, carte.binding.legendeConteneur.visibility)
        assertEquals(listOf("● Moi", "● Membre en ligne", "● Membre hors ligne", "● Rendez-vous"), carte.binding.legendeLigne.textes())
        carte.menu("Afficher / masquer la légende")
        assertEquals(View.GONE, carte.binding.legendeConteneur.visibility)
        // The choice is saved in Prefs, so the new activity built next starts with the legend
        // hidden.
        assertFalse(Prefs(app).legendeVisible)
        val ensuite = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(View.GONE, ensuite.binding.legendeConteneur.visibility)
    }

    @Test fun rapportDeDiagnostic() {
        val groupe = alice().creerGroupe(mapOf("u-bruno" to "editor"))
        bruno().position(groupe, 45.76, 4.84)
        val carte = ouvrirCarte(groupe)
        val rapport = carte.menuDialogue("Diagnostic").textes().first { it.startsWith("Groupe : ") }
        // "Sortie" is the name that creerGroupe gives every group, and "owner" is the role of the
        // account that created it.
        assertTrue(rapport, rapport.startsWith("Groupe : Sortie (owner)\nPseudo : Alice · u-alice\nPartage : arrêté\n"))
        assertTrue(rapport, "Membres : 1 • Messages : 0" in rapport)
        assertTrue(rapport, "Cache : 1 membre(s), 0 message(s)" in rapport)
        // The regex accepts any number of milliseconds, so the timing cannot make the check flaky.
        assertTrue(rapport, Regex("Mises à jour HTTPS : ✅ HTTP 200 en \\d+ ms").containsMatchIn(rapport))
        // No version.json published: the HTTPS test reports the failure.
        val adresse = "https://licences.example/v1/apps/grouploc/version.json"
        // The published body is kept so that the finally block can PUT it back, even if the
        // assertion fails.
        val publie = Compte.appel("GET", adresse)
        Compte.appel("DELETE", adresse)
        try {
            val echec = carte.menuDialogue("Diagnostic").textes().first { it.startsWith("Groupe : ") }
            assertTrue(echec, echec.endsWith("Mises à jour HTTPS : ❌ Réponse HTTP autre que 200"))
        } finally {
            Compte.appel("PUT", adresse, publie)
        }
    }

    @Test fun miseAJourDepuisLaCarte() {
        val carte = ouvrirCarte(alice().creerGroupe(emptyMap()))
        // The package manager is made to allow package installs, so the download goes on to open
        // the installer.
        shadowOf(carte.packageManager).setCanRequestPackageInstalls(true)
        val boite = carte.menuDialogue("Vérifier les mises à jour")
        assertTrue(boite.textes().contains("Version 2.1.0"))
        boite.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        toast("✅ Téléchargement terminé")
        val installeur = shadowOf(carte).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installeur.action)
        // nettoyer clears FileProvider's static cache, so this content URI resolves against this
        // test's own files folder.
        assertEquals("content://com.cyvitec.grouploc.fichiers/maj/grouploc-2.1.0.apk", installeur.dataString)
    }

    @Test fun telechargementDUnFichierAbsent() {
        val adresse = "https://licences.example/v1/apps/grouploc/version.json"
        val publie = Compte.appel("GET", adresse)
        // The body is copied by reparsing its text, so publie keeps the original apk entry for the
        // restore.
        Compte.appel("PUT", adresse, JSONObject(publie.toString()).put("apk", "absent.apk"))
        try {
            val carte = ouvrirCarte(alice().creerGroupe(emptyMap()))
            carte.menuDialogue("Vérifier les mises à jour").getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            // The apk name points to a file that does not exist, and the 404 status reaches the
            // toast unchanged.
            toast("Échec du téléchargement : HTTP 404")
        } finally {
            Compte.appel("PUT", adresse, publie)
        }
    }

    @Test fun quitterLeGroupePuisSeDeconnecter() {
        val groupe = alice().creerGroupe(emptyMap())
        val carte = ouvrirCarte(groupe)
        carte.menu("Quitter le groupe")
        attendre("retour à la connexion") { carte.isFinishing }
        // Leaving the group returns to the login screen and clears the selected group.
        assertEquals(LoginActivity::class.java.name, shadowOf(carte).nextStartedActivity.component!!.className)
        assertNull(HostedSession.selected)
        HostedSession.logout()
        // ouvrirCarte can still find and select the same group, so leaving only cleared the
        // selection on this device.
        val autre = ouvrirCarte(groupe)
        autre.menu("Déconnexion")
        attendre("déconnexion") { autre.isFinishing }
        assertFalse(HostedSession.admitted())
        // After signing out, restore returns false: nothing is left to resume.
        assertFalse(HostedSession.restore())
    }
}
