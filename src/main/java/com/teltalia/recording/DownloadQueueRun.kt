/*
 * Runs queued downloads one at a time for the current workspace and profile. It returns true when
 * it stops because of active playback, an active recording, missing Wi-Fi or a scheduled retry,
 * and false otherwise. On each pass it picks the next job under the shared lock, resolves the
 * stream URL and headers, transfers the file, commits it and persists the new status. Failures are
 * sorted into cancelled, paused, retryable network errors and final failures, and state is saved
 * after each status change.
 */
package com.teltalia.recording

import com.teltalia.R
import com.teltalia.domain.MediaKind
import com.teltalia.domain.SourceFailure
import com.teltalia.domain.SourceKind
import com.teltalia.domain.canAccess
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.first

internal suspend fun DownloadQueue.runQueue(progress: suspend (DownloadJob) -> Unit): Boolean {
    ready.await()
    while (true) {
        if (playerBusy) return false
        val player = app.playingSourceId
        if (player != null) return true
        if (app.recordingSchedule.activeSource != null) return true
        val workspace = app.workspace
        val settings = workspace.settings.flow.first()
        val owner = workspace.files.id
        val profile = workspace.database.profiles()
            .firstOrNull { it.id == settings.profile }
            ?: return false
        if (profile.child) return false
        // Sorting puts the highest priority first and, on equal priority, the oldest job first:
        // priorities 5 and 2 give 5, and two jobs at 3 give the earlier created one. Adult jobs
        // are only eligible while unlocked.
        val job = synchronized(lock) {
            entries.sortedWith(
                compareByDescending<DownloadJob> { it.priority }.thenBy { it.created }
            ).firstOrNull { item ->
                item.owner == owner && item.profile == profile.id &&
                    item.status == "queued" && (!item.adult || unlocked)
            }
        }
        if (job == null) return false
        // A non-null per-job setting overrides the workspace default.
        val wifi = job.wifiOnly ?: settings.downloadWifiOnly
        // The job stays queued, so a later run can pick it up once Wi-Fi is back.
        if (wifi && !wifiAvailable()) {
            job.message = "En attente du Wi-Fi"
            persist()
            return true
        }
        recorder.maintain(owner, profile.id, settings.cleanupDays)
        // activeId and call are cleared in the finally block, whatever the outcome.
        activeId = job.id
        job.status = "active"
        job.message = "Connexion…"
        persist()
        try {
            progress(job)
            val media = workspace.database.media(job.mediaId)
                ?: throw SourceFailure("Ce contenu n’est plus disponible.")
            require(
                canAccess(
                    media = media,
                    profile = profile,
                    unlocked = unlocked,
                    hidden = workspace.database.hidden(profile.id)
                )
            )
            // Sealed jobs skip the transfer and go straight to commit.
            if (!job.sealed) {
                val source = workspace.database.sources()
                    .firstOrNull { it.id == media.sourceId && it.active }
                    ?: throw SourceFailure("Source désactivée.")
                // An episode with a blank URL is refreshed through its series detail, then
                // reloaded to get the filled-in URL.
                val playable = if (media.kind != MediaKind.EPISODE || media.url.isNotBlank()) {
                    media
                } else {
                    val series = workspace.database.media(media.parentId)
                        ?: throw SourceFailure("Série indisponible.")
                    workspace.repository.detail(series)
                    workspace.database.media(media.id)
                        ?: throw SourceFailure("Épisode indisponible.")
                }
                // With map plus, source headers replace media headers that share the same key.
                val headers = playable.headers + when (source.kind) {
                    SourceKind.JELLYFIN -> workspace.repository.jellyfin.headers(source)
                    else -> emptyMap()
                }
                val url = if (playable.url == "asset-demo") {
                    "android.resource://com.teltalia/${R.raw.kbe_demo}"
                } else if (
                    playable.kind == MediaKind.EPISODE && source.kind == SourceKind.XTREAM
                ) {
                    workspace.repository.xtream.episodeUrl(source, playable)
                } else {
                    playable.url
                }
                transfer(job, url, headers, progress)
            }
            commit(job)
            job.status = "complete"
            job.message = "Disponible dans Mes vidéos"
            persist()
        } catch (cancelled: CancellationException) {
            if (job.status == "active" || job.status == "saving") job.status = "queued"
            persist()
            throw cancelled
        } catch (error: Exception) {
            // The partial file is deleted. The protected copy is only removed if the recorder
            // holds no finished file with this id.
            if (job.status == "cancelled") {
                file(job).delete()
                if (recorder.files.value.none { it.id == job.id }) {
                    recorder.protectedPath(job.id).delete()
                }
                synchronized(lock) {
                    entries.removeAll { it.id == job.id }
                    persist()
                }
            } else if (job.status == "paused") {
                persist()
            } else {
                // A full disk is not treated as a network interruption.
                val diskFull = error is IOException && generateSequence<Throwable>(error) { it.cause }
                    .any { it.message?.contains("ENOSPC") == true }
                // ENOSPC anywhere in the cause chain makes an IOException non-retryable.
                val network = (error is IOException && !diskFull) || error is RetryableDownload
                // Attempts 0, 1 and 2 retry and become 1, 2 and 3. At 3 the job fails.
                val retry = network && job.attempts < 3
                if (retry) job.attempts += 1
                job.status = if (retry) "queued" else "failed"
                job.message = when {
                    retry -> "Connexion interrompue · nouvelle tentative ${job.attempts}/3…"
                    network -> "Connexion interrompue après 3 tentatives. Reprenez quand le réseau sera disponible."
                    error is SourceFailure -> error.message.orEmpty()
                    else -> "Téléchargement interrompu. Vérifiez la source et le stockage puis reprenez."
                }
                persist()
                // A retry ends this run, while other outcomes loop on to the next queued job.
                if (retry) {
                    return true
                }
            }
        } finally {
            call = null
            activeId = null
        }
    }
}
