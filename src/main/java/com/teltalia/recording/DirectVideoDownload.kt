package com.teltalia.recording

import com.teltalia.domain.SourceFailure
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException

/**
 * A total of 0 or less passes. With reserveCopy, room for a second full copy is held back: total
 * 100, downloaded 40, available 150 gives 60 > 50, so false.
 */
fun hasVideoDownloadSpace(total: Long, downloaded: Long, available: Long, reserveCopy: Boolean) =
    total <= 0L ||
        (total - downloaded).coerceAtLeast(0L) <=
        available.coerceAtLeast(0L) - if (reserveCopy) total else 0L

/** Maps a download failure to a user-facing message. */
fun videoDownloadFailure(error: Exception, phase: VideoDownloadPhase): String = when {
    // Checked before the phases, so a SourceFailure message wins in any phase.
    error is SourceFailure -> error.message ?: "Le téléchargement n’a pas abouti."
    phase == VideoDownloadPhase.VERIFY ->
        "Le fichier a été reçu, mais Android ne peut pas valider sa piste vidéo. " +
            "Aucun fichier inutilisable n’a été ajouté."
    phase == VideoDownloadPhase.SAVE ->
        "La vidéo a été reçue mais sa sauvegarde sur le téléphone a échoué. " +
            "Vérifiez le stockage et réessayez."
    // Each of these is an IOException subclass, so it must come before the general IOException
    // branch.
    error is SSLException ->
        "La connexion sécurisée au serveur vidéo a été refusée. " +
            "Vérifiez l’adresse et le certificat du fournisseur."
    error is UnknownHostException ->
        "L’adresse du serveur vidéo est introuvable. Vérifiez la source et réessayez."
    error is SocketTimeoutException ->
        "Le serveur vidéo ne répond plus. Le téléchargement n’a pas abouti après plusieurs tentatives."
    error is ConnectException ->
        "Impossible de joindre le serveur vidéo. Arrêtez toute autre lecture sur cet abonnement puis réessayez."
    error is IOException ->
        "La connexion au serveur vidéo a été interrompue malgré plusieurs tentatives. " +
            "Réessayez après avoir arrêté les autres lectures."
    else -> "Impossible de préparer ce téléchargement. Fermez puis rouvrez la fiche et réessayez."
}
