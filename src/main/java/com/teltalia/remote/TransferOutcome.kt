/*
 * Result of one transfer request to one peer, with stop and success flags.
 */
package com.teltalia.remote

data class TransferOutcome(val requestId: String, val peerId: String, val stopped: Boolean, val success: Boolean, val message: String)
