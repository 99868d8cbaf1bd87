/*
 * Holds one account's access rights read from a JSON object and turns them into a French status
 * line. parse reads each field, then uses require checks so that version, owner id, plan, source,
 * access flags and expiry agree; a mismatch, wrong type or missing field throws rather than
 * returning an object. title tests its cases in order, so owner status beats expiry and expiry
 * beats plan.
 */
package com.teltalia.sync

import com.google.gson.JsonElement
import com.google.gson.JsonObject

data class AccountAccess(
    val schemaVersion: Int,
    val ownerId: String,
    val plan: String,
    val source: String,
    val isOwner: Boolean,
    val mobileAccess: Boolean,
    val desktopAccess: Boolean,
    val expiresAtMs: Long?,
    val verifiedAtMs: Long,
    val billingReady: Boolean,
    val enforcementEnabled: Boolean,
) {
    fun title(now: Long = System.currentTimeMillis()): String =
        when {
            isOwner -> "Propriétaire · Accès Complet permanent"
            // An expiry equal to now already counts as expired: expiresAtMs 1000 with now 1000
            // gives the expired title.
            expiresAtMs != null && expiresAtMs <= now -> "Accès arrivé à échéance"
            plan == "complet" -> "Offre Complet · Mobile, TV et Windows"
            plan == "android" -> "Offre Mobile et TV"
            else -> "Abonnements Google Play en préparation"
        }

    companion object {
        fun parse(value: JsonElement, expectedOwner: String): AccountAccess {
            val v = value.asJsonObject
            val plan = v.text("plan")
            val source = v.text("source")
            val owner = v.boolean("isOwner")
            val mobile = v.boolean("mobileAccess")
            val desktop = v.boolean("desktopAccess")
            val expires = v.get("expiresAtMs")?.takeIf { !it.isJsonNull }?.asLong
            // The expected owner must be 36 characters of lowercase hex digits or dashes before it
            // is compared with the JSON ownerId.
            require(expectedOwner.matches(Regex("[a-f0-9-]{36}")))
            require(v.get("schemaVersion").asInt == 1 && v.text("ownerId") == expectedOwner)
            require(plan in setOf("none", "android", "complet"))
            require(source in setOf("none", "owner", "google_play"))
            // Plan "android" needs mobile true and desktop false; "complet" needs both true;
            // "none" needs both false.
            require(mobile == (plan != "none") && desktop == (plan == "complet"))
            require((source == "none") == (plan == "none"))
            require(owner == (source == "owner"))
            // Owners must hold "complet" with no expiry, while Google Play access must carry one.
            require(!owner || plan == "complet" && expires == null)
            require(source != "google_play" || expires != null)
            val checked = v.get("verifiedAtMs").asLong
            require(checked > 0 && (expires == null || expires > 0))
            return AccountAccess(1, expectedOwner, plan, source, owner, mobile, desktop, expires, checked, v.boolean("billingReady"), v.boolean("enforcementEnabled"))
        }

        private fun JsonObject.text(name: String) = get(name).asString
        /**
         * Rejects quoted values such as "true", accepting only JSON booleans.
         */
        private fun JsonObject.boolean(name: String) =
            getAsJsonPrimitive(name).also { require(it.isBoolean) }.asBoolean
    }
}
