package com.teltalia.scheduling

import com.teltalia.domain.Media
import com.teltalia.domain.Programme

/**
 * One scheduled capture of a programme on a live channel. start and end are the programme's times;
 * before and after are the margins in minutes. status moves from "scheduled" through "starting" and
 * "running" to "saved", "failed" or "cancelled".
 */
data class RecordingJob(
    val id: String,
    val mediaId: String,
    val sourceId: String,
    val owner: String,
    val profile: String,
    val title: String,
    val channel: String,
    val start: Long,
    val end: Long,
    val before: Int,
    val after: Int,
    val adult: Boolean,
    var status: String = "scheduled",
    var message: String = "",
)

/** Still waiting for its alarm, or being recorded. */
val RecordingJob.pending: Boolean
    get() = status in listOf("scheduled", "starting", "running")

/** A pending job for this programme on this channel. */
fun RecordingJob.matches(media: Media, programme: Programme): Boolean =
    pending && mediaId == media.id && start == programme.start
