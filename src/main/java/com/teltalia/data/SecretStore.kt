/*
 * Turns strings into sealed form and back; opening can yield null.
 */
package com.teltalia.data

interface SecretStore {
    fun seal(value: String): String
    fun open(value: String): String?
}
