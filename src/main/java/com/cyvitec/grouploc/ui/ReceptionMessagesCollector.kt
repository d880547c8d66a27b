package com.cyvitec.grouploc.ui

import android.widget.LinearLayout
import android.widget.ScrollView

import com.cyvitec.grouploc.data.Message

import kotlinx.coroutines.flow.FlowCollector

/** Redessine les bulles du chat à chaque liste de messages, puis défile en bas. */
internal class ReceptionMessagesCollector(
    private val listeBulles: LinearLayout,
    private val defilement: ScrollView,
    private val activity: MainActivity,
) : FlowCollector<List<Message>> {
    override suspend fun emit(value: List<Message>) {
        // Each emission is a complete list, so the bubbles are rebuilt from scratch. An empty list
        // leaves none.
        listeBulles.removeAllViews()
        for (m in value) {
            listeBulles.addView(activity.creerBulleChat(m))
        }
        // Posted so the scroll runs after the new bubbles are laid out.
        defilement.post { defilement.fullScroll(ScrollView.FOCUS_DOWN) }
    }
}
