/*
 * Stops sharing for the held scope through HostedSession.stopSharing; exceptions from that call
 * are not caught here.
 */
package com.cyvitec.grouploc.ui

import com.cyvitec.grouploc.hosted.HostedScope
import com.cyvitec.grouploc.hosted.HostedSession

internal class ArretPartageApresDemarrage(
    private val current: HostedScope,
) {
    fun run() {
        HostedSession.stopSharing(current)
    }
}
