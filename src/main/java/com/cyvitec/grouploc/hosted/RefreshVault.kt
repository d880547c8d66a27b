package com.cyvitec.grouploc.hosted

import android.content.Context
import org.json.JSONObject

/**
 * Jeton de renouvellement de la session centrale de cet appareil, avec l'émetteur et le sujet
 * qu'il désigne, dans les préférences privées de l'application.
 */
class RefreshVault(context: Context) {
    private val p = context.getSharedPreferences("grouploc_hosted_refresh_v1", Context.MODE_PRIVATE)

    fun save(refresh: String, issuer: String, subject: String) {
        p.edit().putString("refresh", refresh).putString("issuer", issuer).putString("subject", subject).commit()
    }

    /** `null` tant qu'aucune session n'est enregistrée. */
    fun load(): JSONObject? {
        val refresh = p.getString("refresh", null) ?: return null
        return JSONObject().put("refresh", refresh)
            .put("issuer", p.getString("issuer", "")).put("subject", p.getString("subject", ""))
    }

    fun clear() {
        p.edit().clear().commit()
    }
}
