package com.cyvitec.grouploc.ui

import kotlinx.coroutines.flow.FlowCollector

/**
 * Shows each emitted status string in txtStatut unchanged.
 */
internal class EtatStatutCollector(private val activity: MainActivity) :
    FlowCollector<String> {
    override suspend fun emit(s: String) {
        activity.binding.txtStatut.text = s
    }
}
