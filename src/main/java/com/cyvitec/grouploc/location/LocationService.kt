/*
 * Runs a foreground service that, while a hosted group is selected and sharing is on, sends this
 * device's location fixes to that group and polls its state. onStartCommand checks the request,
 * captures the group and lease, posts an ongoing notification and registers one listener for the
 * GPS and network providers on the main looper. The listener updates the local position and hands
 * throttled, non-overlapping publishes to an IO coroutine scope. Any publish, poll or setup
 * failure goes through failClosed, which withdraws consent, stops sharing and stops the service.
 */
package com.cyvitec.grouploc.location

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.location.LocationListener
import android.location.LocationManager
import android.os.BatteryManager
import android.os.Build
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock

import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat

import com.cyvitec.grouploc.data.EtatSession
import com.cyvitec.grouploc.data.Position
import com.cyvitec.grouploc.hosted.HostedScope
import com.cyvitec.grouploc.hosted.HostedSession
import com.cyvitec.grouploc.ui.MainActivity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LocationService : Service() {
    private val worker = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var group: HostedScope? = null
    private var deviceLease: String? = null
    private var locationJob: Job? = null
    /**
     * Elapsed-realtime milliseconds when the last fix was let through; it starts at 0, so the
     * first fix normally passes the 10 s check.
     */
    private var lastSent = 0L

    private val listener = LocationListener { loc ->
        val scope = group
        // Fixes are ignored unless the group captured at start is still the selected one and
        // sharing is on, so this service never publishes to a different group.
        if (scope != null && HostedSession.sharing && HostedSession.selected == scope) {
            EtatSession.maPosition.value = Position(loc.latitude, loc.longitude, loc.accuracy)
            val now = SystemClock.elapsedRealtime()
            // Example: a fix at 25_000 ms after one let through at 18_000 ms is dropped, because
            // 7_000 < 10_000.
            if (now - lastSent < 10_000) return@LocationListener
            val running = locationJob
            // Skips the fix while the previous publish is still running, so publishes never
            // overlap.
            if (running != null && running.isActive) return@LocationListener
            // The timestamp is set before the age check, so a stale fix still uses up the 10 s
            // window.
            lastSent = SystemClock.elapsedRealtime()
            // Skip fixes older than a minute.
            if (SystemClock.elapsedRealtimeNanos() - loc.elapsedRealtimeNanos > 60_000_000_000L) {
                return@LocationListener
            }
            locationJob = worker.launch {
                try {
                    HostedSession.publish(scope, loc.latitude, loc.longitude, loc.accuracy, loc.time, battery())
                } catch (_: Exception) {
                    // Any publish failure ends sharing rather than retrying.
                    failClosed()
                }
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        getSystemService(NotificationManager::class.java)
            .createNotificationChannel(NotificationChannel("grouploc", "Partage GPS explicite", NotificationManager.IMPORTANCE_LOW))
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val scope = HostedSession.selected
        // A stop request from the notification arrives with ACTION_STOP, so it fails the action
        // check and ends here in stopSelf.
        if (intent?.action != ACTION_SHARE || scope == null || !HostedSession.sharing || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            stopSelf()
            return START_NOT_STICKY
        }

        // Keeps the group and lease from this start, so later checks compare against them even if
        // the selection changes.
        group = scope
        deviceLease = HostedSession.lease
        val stop = PendingIntent.getService(this, 1, Intent(this, LocationService::class.java).setAction(ACTION_STOP), PendingIntent.FLAG_IMMUTABLE)
        val open = PendingIntent.getActivity(this, 2, Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE)
        val notification = NotificationCompat.Builder(this, "grouploc")
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle("Position partagée — ${scope.name}")
            .setContentText("GPS actif même écran éteint. Touchez Arrêter pour devenir privé.")
            .setContentIntent(open)
            .setOngoing(true)
            .addAction(0, "Arrêter", stop)
            .build()
        // From Android Q the location foreground type is passed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        } else {
            startForeground(1, notification)
        }

        try {
            val lm = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            // Both providers feed the same listener at a 10 s minimum interval, with a 2 m minimum
            // distance for GPS and 5 m for network.
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10_000, 2f, listener, Looper.getMainLooper())
        }
        if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10_000, 5f, listener, Looper.getMainLooper())
        }

            // Polls the group state every 15 s; when sharing is turned off or another group is
            // selected, the loop exits and stops the service.
            worker.launch {
                while (isActive && HostedSession.sharing && HostedSession.selected == scope) {
                    try { HostedSession.request(scope, "/state") } catch (_: Exception) { failClosed(); return@launch }
                    delay(15_000)
                }
                stopSelf()
            }
        } catch (_: Exception) {
            // If the setup above throws, for example from requestLocationUpdates, sharing is
            // closed down.
            worker.launch { failClosed() }
        }
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Consent is withdrawn first, a stopSharing failure is swallowed, and stopSelf runs on the
     * main thread.
     */
    private suspend fun failClosed() {
        HostedSession.withdrawConsent(deviceLease)
        group?.let { runCatching { HostedSession.stopSharing(it, deviceLease) } }
        withContext(Dispatchers.Main) { stopSelf() }
    }

    override fun onDestroy() {
        runCatching { (getSystemService(Context.LOCATION_SERVICE) as LocationManager).removeUpdates(listener) }
        val scope = group
        // Consent is withdrawn and sharing stopped only if this service's group is still the
        // selected one.
        if (scope != null && HostedSession.selected == scope) HostedSession.withdrawConsent(deviceLease)
        worker.cancel()
        if (scope != null && HostedSession.selected == scope) {
            // A fresh scope is used because the worker scope was just cancelled.
            CoroutineScope(SupervisorJob() + Dispatchers.IO).launch { runCatching { HostedSession.stopSharing(scope, deviceLease) } }
        }
        EtatSession.maPosition.value = null
        stopForeground(STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }

    /**
     * Battery charge level as reported by the capacity property, sent with each fix.
     */
    private fun battery() = (getSystemService(Context.BATTERY_SERVICE) as BatteryManager).getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)

    companion object {
        const val ACTION_SHARE = "com.cyvitec.grouploc.SHARE_HOSTED"
        const val ACTION_STOP = "com.cyvitec.grouploc.STOP_HOSTED"
    }
}
