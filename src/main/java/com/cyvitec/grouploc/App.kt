package com.cyvitec.grouploc

import android.app.Application
import com.cyvitec.grouploc.hosted.HostedSession
import java.io.File
import org.osmdroid.config.Configuration

/**
 * Application Grouploc.
 *
 * Initialise la configuration d'OSMDroid :
 *  - l'identifiant d'agent utilisateur est posé sur le nom du package ;
 *  - le dossier de base et le cache des tuiles sont placés dans le dossier cache de l'application.
 */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        val config = Configuration.getInstance()
        // Tile requests carry this user agent. The base path and tile cache sit under cacheDir, so
        // the system may clear them.
        config.setUserAgentValue(packageName)
        config.setOsmdroidBasePath(File(cacheDir, "osmdroid"))
        config.setOsmdroidTileCache(File(cacheDir, "osmdroid/tuiles"))

        HostedSession.initialize(this)
    }
}
