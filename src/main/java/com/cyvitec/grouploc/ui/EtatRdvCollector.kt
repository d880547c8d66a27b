/*
 * Forwards each emitted PointRdv to majMarqueurRdv on the activity, one call per emission.
 */
package com.cyvitec.grouploc.ui

import com.cyvitec.grouploc.data.PointRdv
import kotlinx.coroutines.flow.FlowCollector

internal class EtatRdvCollector(private val activity: MainActivity) :
    FlowCollector<PointRdv> {
    override suspend fun emit(rdv: PointRdv) {
        activity.majMarqueurRdv(rdv)
    }
}
