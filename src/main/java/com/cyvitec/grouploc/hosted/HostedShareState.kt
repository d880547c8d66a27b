/*
 * Tracks one sharing lease: open starts it with consent, next numbers each send, withdraw drops
 * consent and marks removal pending, and removed or clear resets all of it.
 */
package com.cyvitec.grouploc.hosted

class HostedShareState {
    @Volatile var consent = false
        private set
    @Volatile var lease: String? = null
        private set
    @Volatile var pendingRemoval = false
        private set
    private var sequence = 0L

    fun open(id: String) {
        // A new lease needs the previous one fully removed, not just withdrawn.
        check(lease == null && !pendingRemoval)
        require(id.isNotBlank())
        lease = id
        sequence = 0L
        consent = true
    }

    /**
     * Returns false for a stale id, so a late caller cannot stop a newer lease.
     */
    fun withdraw(expected: String? = lease): Boolean {
        if (expected != lease) return false
        consent = false
        if (lease != null) pendingRemoval = true
        return true
    }

    fun next(expected: String): Long {
        check(consent && lease == expected && !pendingRemoval) { "Partage arrêté" }
        sequence += 1
        return sequence
    }

    fun removed(expected: String): Boolean {
        if (expected != lease) return false
        clear()
        return true
    }

    fun clear() {
        consent = false
        lease = null
        sequence = 0
        pendingRemoval = false
    }
}
