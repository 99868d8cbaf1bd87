/*
 * Holds one download's fixed identity and its mutable progress, resume and key state. A new job
 * starts as "queued" with the message "En attente". Only status is marked @Volatile.
 */
package com.teltalia.recording

data class DownloadJob(
    val id: String, val mediaId: String, val title: String, val owner: String, val profile: String,
    val adult: Boolean, val metadata: RecordingMetadata?, val created: Long,
    @Volatile var status: String = "queued", var bytes: Long = 0L, var total: Long = 0L,
    var message: String = "En attente", var wrappedKey: String = "", var validator: String? = null,
    var validatorHeader: String? = null, var sealed: Boolean = false, var mime: String? = null,
    var priority: Long = 0L,
    var bytesPerSecond: Double = 0.0, var etaSeconds: Long = 0L,
    var attempts: Int = 0,
    var wifiOnly: Boolean? = null,
)
