package com.teltalia.remote

/**
 * A paired TV as the phone lists it: id is the hash of its session, address is "ip:port" when the
 * peer is typed in for pairing.
 */
data class RemotePeer(val id: String, val name: String, val address: String = "")
