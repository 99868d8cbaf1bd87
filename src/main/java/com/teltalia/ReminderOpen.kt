/*
 * Immutable value grouping three string fields: owner, profile and entity.
 */
package com.teltalia

data class ReminderOpen(
    val owner: String,
    val profile: String,
    val entity: String
)
