/*
 * Plain value naming a hosted space: its origin, tenant, family and display name.
 */
package com.cyvitec.grouploc.hosted

data class HostedSpace(
    val origin: String,
    val tenant: String,
    val family: String,
    val name: String,
)
