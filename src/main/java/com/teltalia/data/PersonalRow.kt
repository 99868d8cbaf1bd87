/*
 * Immutable value holding an entity string, a data string and an integer deleted.
 */
package com.teltalia.data

data class PersonalRow(
    val entity: String,
    val data: String,
    val deleted: Int,
)
