/*
 * Programme fields a reminder keeps: keys, texts, a guide hash and start and end times.
 */
package com.teltalia.data

data class ReminderProgramme(
    val originalKey: String,
    val id: String,
    val title: String,
    val description: String,
    val guideHash: String,
    val start: Long,
    val end: Long,
)
