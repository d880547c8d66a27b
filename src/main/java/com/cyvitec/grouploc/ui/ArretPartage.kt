/*
 * Stops sharing for the held hosted scope through HostedSession.stopSharing; run returns nothing.
 */
package com.cyvitec.grouploc.ui

import com.cyvitec.grouploc.hosted.HostedScope
import com.cyvitec.grouploc.hosted.HostedSession

internal class ArretPartage(
    private val current: HostedScope,
) {
    fun run() {
        HostedSession.stopSharing(current)
    }
}
