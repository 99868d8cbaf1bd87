/*
 * A named list of media ids owned by one profile.
 */
package com.teltalia.domain

data class PersonalGroup(
    val id: String,
    val profileId: String,
    val name: String,
    val mediaIds: List<String> = emptyList()
)
