/*
 * Starts sharing for the held scope through HostedSession.startSharing, letting any exception
 * reach the caller.
 */
package com.cyvitec.grouploc.ui

import com.cyvitec.grouploc.hosted.HostedScope
import com.cyvitec.grouploc.hosted.HostedSession

internal class DemarragePartage(
    private val current: HostedScope,
) {
    fun run() {
        HostedSession.startSharing(current)
    }
}
