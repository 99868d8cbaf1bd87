/*
 * Holds one change record exchanged with the cloud, with its ordering time and operation token.
 */
package com.teltalia.sync

import com.google.gson.JsonObject

data class CloudChange(
    val collection: String,
    val profileId: String,
    val entityId: String,
    val payload: JsonObject,
    val deleted: Boolean,
    val changedMs: Long,
    val operationId: String
)
