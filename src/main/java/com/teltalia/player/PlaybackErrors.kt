/*
 * Turns a Media3 playback failure into a French user message with an action label, an optional
 * destination and a kind. playbackProblem walks the exception's cause chain and decides in a fixed
 * order: a full disk first, then an HTTP status, then the player's own error code. Each branch
 * yields a kind string, which playbackFailure maps to a fixed PlaybackProblem.
 */
package com.teltalia.player

import androidx.media3.common.PlaybackException
import androidx.media3.datasource.HttpDataSource

/**
 * Any kind not listed, including "unknown", falls to the else branch, which keeps the default kind
 * "unknown" and an empty destination. Only the authentication, access, missing and storage kinds
 * carry a destination ("sources" or "videos").
 */
fun playbackFailure(kind: String): PlaybackProblem = when (kind) {
    "network" -> PlaybackProblem("Connexion interrompue. Vérifiez le réseau puis réessayez.", "Réessayer", kind = kind)
    "authentication" -> PlaybackProblem(
        "Le serveur demande une authentification. Vérifiez les identifiants et la validité de la source.",
        "Vérifier la source",
        "sources",
        kind,
    )
    "access" -> PlaybackProblem(
        "L’accès est refusé. L’abonnement, une restriction du fournisseur ou une limite de connexions peuvent l’expliquer ; ce refus ne permet pas d’en confirmer la cause.",
        "Vérifier la source",
        "sources",
        kind,
    )
    "missing" -> PlaybackProblem(
        "Ce contenu n’est plus disponible. Actualisez le catalogue de la source.",
        "Ouvrir les sources",
        "sources",
        kind,
    )
    "throttled" -> PlaybackProblem(
        "Le fournisseur limite temporairement les requêtes. Attendez un peu avant de réessayer.",
        "Réessayer plus tard",
        kind = kind,
    )
    "server" -> PlaybackProblem("Le serveur de la source est indisponible. Réessayez dans quelques instants.", "Réessayer", kind = kind)
    "codec" -> PlaybackProblem(
        "Ce format vidéo ou audio n’est pas pris en charge par cet appareil. Choisissez une autre qualité ou un autre flux.",
        "Autre qualité",
        kind = kind,
    )
    "storage" -> PlaybackProblem(
        "L’espace disponible est insuffisant. Libérez de la place dans Mes vidéos.",
        "Ouvrir Mes vidéos",
        "videos",
        kind,
    )
    else -> PlaybackProblem(
        "La lecture a été interrompue. Vérifiez la source ou essayez une autre qualité.",
        "Réessayer",
    )
}

fun playbackProblem(error: PlaybackException): PlaybackProblem {
    // The chain is capped at 10 entries, so a cause that points back to itself cannot make the
    // sequence endless.
    val chain = generateSequence(error as Throwable) { it.cause }.take(10).toList()
    // Disk-full is checked first, so a storage failure anywhere in the chain wins over any HTTP
    // status.
    if (chain.any { it.message?.contains("ENOSPC") == true || it.message?.contains("No space left") == true }) {
        return playbackFailure("storage")
    }
    // Only the first HTTP status exception found, nearest the top of the chain, decides the kind.
    val invalid = chain.filterIsInstance<HttpDataSource.InvalidResponseCodeException>().firstOrNull()
    if (invalid != null) return playbackFailure(
        when (invalid.responseCode) {
            401 -> "authentication"
            403 -> "access"
            429 -> "throttled"
            // For example, 410 gives "missing", which shows "Ouvrir les sources" with destination
            // "sources"; 400 gives "unknown" and the generic message.
            404, 410 -> "missing"
            in 500..599 -> "server"
            else -> "unknown"
        },
    )
    // This is reached only when no HTTP status exception is in the chain, and it reads only the
    // top-level error code.
    return playbackFailure(
        when (error.errorCode) {
            PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND -> "missing"
            PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
            PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT,
            -> "network"
            PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED,
            PlaybackException.ERROR_CODE_DECODING_FAILED,
            PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED,
            -> "codec"
            else -> "unknown"
        },
    )
}
