package com.teltalia.remote

/**
 * One action sent to the TV receiver, with its optional value.
 */
data class RemoteCommand(val action: String, val value: String? = null)
