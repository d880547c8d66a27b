package com.cyvitec.grouploc.update

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.result.ActivityResultLauncher
import androidx.core.content.FileProvider
import java.io.File

/**
 * Passe un APK téléchargé à l'installateur du système, après l'autorisation d'installer des
 * applications inconnues si elle manque encore.
 */
object GestionnaireMaj {
    /** APK qui attend le retour de l'écran d'autorisation. */
    @Volatile var apkEnAttente: File? = null

    fun installer(activity: Activity, apk: File, launcher: ActivityResultLauncher<Intent>) {
        if (activity.packageManager.canRequestPackageInstalls()) {
            lancerInstallation(activity, apk)
        } else {
            apkEnAttente = apk
            launcher.launch(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${activity.packageName}")))
        }
    }

    fun lancerInstallation(activity: Activity, apk: File) {
        val uri = FileProvider.getUriForFile(activity, "com.cyvitec.grouploc.fichiers", apk)
        activity.startActivity(
            Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        )
        apkEnAttente = null
    }
}
