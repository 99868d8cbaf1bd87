/*
 * Immutable record of one synced entity: its JSON payload, deletion flag, change time in
 * milliseconds and revision.
 */
package com.teltalia.sync

import com.google.gson.JsonObject

data class CloudRow(
    val collection: String,
    val profile_id: String,
    val entity_id: String,
    val payload: JsonObject,
    val deleted: Boolean,
    val changed_ms: Long,
    val operation_id: String,
    val revision: Long
)
