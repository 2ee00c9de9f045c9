/*
 * Builds a small JSON summary of an account change and keeps the latest one.
 */
package com.velriria.funaudio.cosyvoice

import org.json.JSONObject

/** The account identity as the web pages' bridge receives it. */
object PersonalBridgePayload {

    /** The last payload emitted; a web page opened later reads it. */
    @Volatile
    @JvmField
    var latestIdentity: String? = null

    @JvmStatic
    fun buildIdentityPayload(identity: Any?): String {
        // identity must be an AccountChange. Any other value, null included, makes the cast throw.
        val change = identity as AccountChange
        // Example: an empty userId gives loggedIn false. changed is true whenever previousUserId
        // differs from userId.
        return JSONObject()
            .put("loggedIn", change.userId.isNotEmpty())
            .put("changed", change.previousUserId != change.userId)
            .put("reason", change.reason.name)
            .toString()
    }

    @JvmStatic
    fun emitAccountIdentity(payload: String) {
        latestIdentity = payload
    }
}
