/*
 * Builds every screen of the sign-in flow in code and walks the user from mode choice through
 * central login, space choice and group choice to MainActivity, with a separate update check. Each
 * screen is rebuilt by page(), which replaces the whole view tree, and network steps go through
 * work(), which runs them off the main thread and then hands the result to the next screen
 * builder. The busy flag and the status text view are shared by all screens, so only one request
 * runs at a time and its progress or error shows in one place.
 */
package com.cyvitec.grouploc.ui

import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.cyvitec.grouploc.data.Prefs
import com.cyvitec.grouploc.hosted.HostedPolicy
import com.cyvitec.grouploc.hosted.HostedSession
import com.cyvitec.grouploc.hosted.HostedSpace
import com.cyvitec.grouploc.hosted.HostedUpdates
import com.cyvitec.grouploc.update.GestionnaireMaj
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class LoginActivity : AppCompatActivity() {
    private lateinit var content: LinearLayout
    private lateinit var status: TextView
    /**
     * Set by work() before a request starts and cleared on success, cancellation and failure;
     * while true, every button built by button() ignores clicks.
     */
    private var busy = false

    /**
     * Registered as a field initializer so the launcher exists before the activity starts. The
     * returned result is ignored: on return the pending APK, if any, is installed only once the
     * app is allowed to request package installs.
     */
    private val installer: ActivityResultLauncher<Intent> = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        GestionnaireMaj.apkEnAttente?.let { apk ->
            if (packageManager.canRequestPackageInstalls()) GestionnaireMaj.lancerInstallation(this, apk)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE blocks screenshots and screen recording of these screens, which show
        // credentials and member lists.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        gate()
    }

    /**
     * Replaces the entire content view, so each screen starts empty and the previous screen's
     * fields and listeners are dropped. status is recreated here because work() writes its
     * progress and error text to it.
     */
    private fun page(title: String) {
        content = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(24, 24, 24, 24) }
        setContentView(ScrollView(this).also { it.addView(content) })
        content.addView(TextView(this).apply { text = "$title\nGroup_Loc 2.0.0 (9)"; textSize = 20f })
        status = TextView(this).also(content::addView)
    }
    private fun text(value: String) = content.addView(TextView(this).apply { text = value })
    private fun field(hintText: String, secret: Boolean = false) = EditText(this).apply {
        hint = hintText
        // Keeps the typed text, including passwords and MFA codes, out of the saved instance
        // state.
        isSaveEnabled = false
        inputType = if (secret) InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD else InputType.TYPE_CLASS_TEXT
        content.addView(this)
    }
    private fun button(text: String, action: () -> Unit) = content.addView(Button(this).apply {
        this.text = text
        setOnClickListener { if (!busy) action() }
    })
    /**
     * Runs action on the IO dispatcher and done back on the main thread of lifecycleScope, which
     * is cancelled when the activity is destroyed.
     */
    private fun <T> work(action: () -> T, done: (T) -> Unit) {
        if (busy) return
        busy = true
        status.text = "Connexion sécurisée en cours…"
        lifecycleScope.launch {
            // busy is cleared before done runs because several done callbacks start another work()
            // call, for example members() reloading itself, which would otherwise return
            // immediately.
            try { val value = withContext(Dispatchers.IO) { action() }; busy = false; done(value) }
            catch (e: CancellationException) { busy = false }
            catch (e: Exception) { busy = false; status.text = e.message ?: "Opération impossible" }
        }
    }

    private fun gate() {
        page("Choisir le mode")
        text("Espace hébergé privé : compte central, famille et groupes autorisés.\nLes anciennes données restent archivées sur cet appareil, sans import ni connexion automatique. Le GPS ne démarre pas à l’ouverture.")
        button("Utiliser un espace hébergé") { login() }
        button("Vérifier les mises à jour HTTPS") { checkUpdate() }
    }

    private fun login() {
        page("Connexion au compte central")
        text("Identité : licences.hote.example — aucun mot de passe de groupe. Saisissez le code MFA de votre application si activé.")
        val email = field("Adresse e-mail")
        val password = field("Mot de passe du compte", true)
        val mfa = field("Code MFA (si activé)", true)
        button("Se connecter") {
            val emailValue = email.text.toString().trim()
            val passwordValue = password.text.toString()
            val mfaValue = mfa.text.toString().trim()
            // Both fields are cleared as soon as their values are copied into locals, before the
            // request, so the secrets do not stay on screen even if login fails.
            password.text.clear()
            mfa.text.clear()
            work({
                HostedSession.login(emailValue, passwordValue, mfaValue)
                HostedSession.loadSpaces()
            }) { showSpaces(it) }
        }
        button("Reprendre la session centrale de cet appareil") {
            // error() throws, and work() shows its message in status instead of leaving this
            // screen.
            work({ if (HostedSession.restore()) HostedSession.loadSpaces() else error("Aucune session enregistrée : connectez-vous") }) { showSpaces(it) }
        }
        button("Retour au choix du mode") { gate() }
    }

    private fun showSpaces(spaces: List<HostedSpace>) {
        page("Choisir la famille / l’organisation")
        if (spaces.isEmpty()) text("Aucun espace Group_Loc actif attribué à ce compte. Demandez une invitation au responsable.")
        // Tapping a space opens it by its origin, the same path the typed address below uses.
        spaces.forEach { space -> button("${space.name}\n${space.origin}") { openSpace(space.origin) } }
        val explicit = field("https://famille.grouploc.hote.example")
        button("Ouvrir cette adresse d’espace") { openSpace(explicit.text.toString().trim()) }
        button("Déconnexion du compte") { work({ HostedSession.logout() }) { login() } }
    }

    /**
     * validateSpace and both requests run one after another in a single background block; the
     * Triple is destructured on the main thread, so showGroups receives the space together with
     * its /groups and /me responses.
     */
    private fun openSpace(input: String) = work({
        val space = HostedSession.validateSpace(input)
        Triple(space, HostedSession.spaceRequest(space, "/groups"), HostedSession.spaceRequest(space, "/me"))
    }) { (space, response, me) -> showGroups(space, response, me) }

    private fun showGroups(space: HostedSpace, response: JSONObject, me: JSONObject) {
        page("Groupes privés — ${space.name}")
        text("Compte : ${HostedPolicy.identityLabel(me.getString("displayName"), me.getString("subject"))}\nSeuls vos groupes explicitement attribués sont proposés.")
        val groups = response.getJSONArray("groups")
        for (index in 0 until groups.length()) {
            val group = groups.getJSONObject(index)
            // Only for display: "owner" and "editor" get their own labels, and every other value,
            // unknown ones included, is shown as read only.
            val role = group.getString("role").let { if (it == "owner") "Responsable" else if (it == "editor") "Écriture" else "Lecture seule" }
            button("${group.getString("name")} — $role\n${group.getString("id")}") {
                work({ HostedSession.select(space, group) }) {
                    // Prefs are written only after select succeeds; finish() then removes the
                    // login screen, so going back from MainActivity does not return here.
                    Prefs(this).apply {
                        nomGroupe = group.getString("name")
                        pseudo = HostedPolicy.identityLabel(HostedSession.displayName, HostedSession.subject)
                        modeHorsLigne = true
                        sessionActive = false
                    }
                    startActivity(Intent(this, MainActivity::class.java))
                    finish()
                }
            }
            // This depends on the account's role from /me, not on the role listed for this group,
            // so an owner gets a manage button on every group.
            if (me.getString("role") == "owner") button("Gérer les membres — ${group.getString("name")}") { members(space, group) }
        }
        if (groups.length() == 0) text("Aucun groupe attribué. Le responsable peut créer un nouveau groupe vide.")
        if (me.getString("role") == "owner") {
            val name = field("Nom du nouveau groupe")
            button("Créer un groupe vide") {
                val groupName = name.text.toString().trim()
                // The trimmed name must have 1 to 80 characters, otherwise no request is sent.
                // Each tap sends a fresh Idempotency-Key, and on success openSpace reloads the
                // group list.
                if (groupName.length !in 1..80) status.text = "Nom requis (80 caractères maximum)" else
                    work({ HostedSession.spaceRequest(space, "/groups", "POST", JSONObject().put("name", groupName), mapOf("Idempotency-Key" to UUID.randomUUID().toString())) }) { openSpace(space.origin) }
            }
        }
        button("Changer d’espace") { work({ HostedSession.loadSpaces() }) { showSpaces(it) } }
    }

    private fun members(space: HostedSpace, group: JSONObject) {
        val groupId = group.getString("id")
        // Both the organization member list and the group's member list are fetched before page()
        // is called, so the current screen stays visible until both arrive or an error is shown.
        work({ HostedSession.spaceRequest(space, "/members") to HostedSession.spaceRequest(space, "/groups/$groupId/members") }) { (org, team) ->
            page("Attribution — ${group.getString("name")}")
            val assigned = team.getJSONArray("members")
            // Subjects of the group's members, used to mark them and to decide whether the remove
            // button appears.
            val assignedSubjects = (0 until assigned.length()).map { assigned.getJSONObject(it).getString("subject") }.toSet()
            val organization = org.getJSONArray("members")
            for (index in 0 until organization.length()) {
                val member = organization.getJSONObject(index)
                val subject = member.getString("subject")
                text("${HostedPolicy.identityLabel(member.getString("displayName"), subject)}${if (subject in assignedSubjects) " — membre du groupe" else ""}")
                // The signed-in account gets no buttons, so an owner cannot change or remove their
                // own access here.
                if (subject != HostedSession.subject) {
                    // URLEncoder uses form encoding, which turns spaces into "+", so they are
                    // rewritten as %20 for a path segment: "a b@x" becomes "a+b%40x" and then
                    // "a%20b%40x". A literal "+" is already encoded as %2B and is not affected.
                    val encoded = URLEncoder.encode(subject, "UTF-8").replace("+", "%20")
                    button("Autoriser en écriture") {
                        // After every change members() fetches both lists again and rebuilds the
                        // page, so the membership marks show the server's state.
                        work({ HostedSession.spaceRequest(space, "/groups/$groupId/members/$encoded", "PUT", JSONObject().put("role", "editor")) }) { members(space, group) }
                    }
                    button("Autoriser en lecture seule") {
                        work({ HostedSession.spaceRequest(space, "/groups/$groupId/members/$encoded", "PUT", JSONObject().put("role", "viewer")) }) { members(space, group) }
                    }
                    if (subject in assignedSubjects) button("Retirer l’accès au groupe") {
                        work({ HostedSession.spaceRequest(space, "/groups/$groupId/members/$encoded", "DELETE") }) { members(space, group) }
                    }
                }
            }
            button("Retour aux groupes") { openSpace(space.origin) }
        }
    }

    /**
     * A null result means no newer version. Otherwise the download runs through work(), and the
     * downloaded file goes to GestionnaireMaj.installer together with the launcher, whose callback
     * above finishes the install.
     */
    private fun checkUpdate() = work({ HostedUpdates.check() }) { update ->
        if (update == null) status.text = "Aucune nouvelle version" else MaterialAlertDialogBuilder(this)
            .setTitle("Version ${update.versionName}")
            .setMessage(update.changelog.joinToString("\n"))
            .setPositiveButton("Télécharger") { _, _ -> work({ HostedUpdates.download(this, update) }) { GestionnaireMaj.installer(this, it, installer) } }
            .setNegativeButton("Plus tard", null)
            .show()
    }
}
