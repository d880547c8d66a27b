package com.cyvitec.grouploc.ui

import com.cyvitec.grouploc.hosted.HostedScope
import com.cyvitec.grouploc.hosted.HostedSession

internal class DemarragePartageResultat(
    private val current: HostedScope,
) {
    fun run(): Result<Unit> {
        // Any exception from startSharing is returned as a failed Result rather than thrown.
        return runCatching { HostedSession.startSharing(current) }
    }
}
