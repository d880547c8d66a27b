/*
 * Collects EtatSession.messages and hands each emitted list to ReceptionMessagesCollector; run
 * suspends until the flow completes or its coroutine is cancelled.
 */
package com.cyvitec.grouploc.ui

import android.widget.LinearLayout
import android.widget.ScrollView

import com.cyvitec.grouploc.data.EtatSession

/** `EtatSession.messages.collect { … }` du chat. */
internal class ReceptionMessages(
    private val listeBulles: LinearLayout,
    private val defilement: ScrollView,
    private val activity: MainActivity,
) {
    suspend fun run() {
        EtatSession.messages.collect(ReceptionMessagesCollector(listeBulles,  defilement, activity))
    }
}
