/*
 * Ties a space to a group and an identity, deriving the group's API path and a hashed cache key; a
 * blank part makes cacheKey throw.
 */
package com.cyvitec.grouploc.hosted

data class HostedScope(
    val space: HostedSpace,
    val group: String,
    val name: String,
    val role: String,
    val issuer: String,
    val subject: String,
) {
    val base get() = "/api/v1/tenants/${space.tenant}/families/${space.family}"
    val path get() = "$base/groups/$group"
    val cacheKey get() =
        HostedPolicy.cacheKey(space.origin, issuer, subject, space.tenant, space.family, group)
}
