/*
 * Builds and reads a pairing link that carries a remote's local network endpoints, a token, a
 * fingerprint and a display name as Base64url JSON in a link parameter. The url getter encodes the
 * fields, and parse reverses that. Parse checks every field strictly and returns null on any
 * failure. Each address goes through endpoint, which checks and normalises it.
 */
package com.teltalia.remote

import android.net.Uri
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.teltalia.sync.TvLoginLink
import java.net.Inet4Address
import java.net.InetAddress
import java.net.URI
import java.util.Base64

data class RemotePairLink(
    val addresses: List<String>,
    val token: String,
    val fingerprint: String,
    val name: String,
    val login: TvLoginLink? = null,
) {
    /**
     * Serializes a version 1 map with Gson, encodes it as unpadded URL-safe Base64 and appends it
     * as the remote parameter to the login link, or to a default link whose fragment sets
     * mode=remote.
     */
    val url: String
        get() {
            val payload = mapOf("v" to 1, "addresses" to addresses, "token" to token, "fingerprint" to fingerprint, "name" to name)
            val encoded = Base64.getUrlEncoder().withoutPadding().encodeToString(Gson().toJson(payload).toByteArray())
            return "${login?.url ?: "https://pairing.example/tv-login#mode=remote"}&remote=$encoded"
        }

    companion object {
        fun endpoint(value: String): String {
            require(value.length <= 64 && Regex("[0-9.]+:[0-9]{4,5}").matches(value))
            val uri = URI("http://$value")
            val port = uri.port
            require(port in 1024..65535 && Regex("[0-9]+\\.[0-9]+\\.[0-9]+\\.[0-9]+").matches(uri.host.orEmpty()))
            val address = InetAddress.getByName(uri.host)
            require(address is Inet4Address && address.isSiteLocalAddress && address.hostAddress == uri.host)
            return "${address.hostAddress}:${uri.port}"
        }

        /**
         * Any failed require, missing JSON member or bad Base64 becomes null through runCatching.
         */
        fun parse(uri: Uri?): RemotePairLink? = runCatching {
            require(uri != null && uri.toString().length <= 4096 && (uri.scheme == "https" && (uri.host == "pairing.example" || uri.host == "app.example") && uri.path == "/tv-login" || uri.scheme == "teltalia" && uri.host == "tv-login"))
            // Parses the fragment as a query string by attaching it to a placeholder base.
            val params = Uri.parse("https://local.invalid/?${uri.encodedFragment.orEmpty()}")
            val encoded = params.getQueryParameter("remote").orEmpty()
            require(Regex("[A-Za-z0-9_-]{80,2500}").matches(encoded))
            val value = JsonParser.parseString(String(Base64.getUrlDecoder().decode(encoded))).asJsonObject
            require(value.get("v").asInt == 1)
            val addresses = value.getAsJsonArray("addresses").map { endpoint(it.asString) }
            require(addresses.size in 1..4 && addresses.distinct().size == addresses.size)
            val token = value.get("token").asString
            // 32 bytes encode to exactly 43 unpadded Base64url characters.
            require(Regex("[A-Za-z0-9_-]{43}").matches(token) && Base64.getUrlDecoder().decode(token).size == 32)
            val fingerprint = value.get("fingerprint").asString
            require(Regex("[a-f0-9]{64}").matches(fingerprint))
            val name = value.get("name").asString
            require(name.length in 1..80 && name.none(Char::isISOControl))
            val login = TvLoginLink.parse(uri)
            // A mode=remote link must carry no login link, id or key. Any other link must also
            // contain a valid login link.
            require(if (params.getQueryParameter("mode") == "remote") login == null && params.getQueryParameter("id") == null && params.getQueryParameter("key") == null else login != null)
            RemotePairLink(addresses, token, fingerprint, name, login)
        }.getOrNull()
    }
}
