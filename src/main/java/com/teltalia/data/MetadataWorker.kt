/*
 * Works through the catalog's pending-metadata queue in the background. Each run fetches metadata
 * item by item until four minutes pass, the queue empties or three items fail. It then enqueues a
 * follow-up run under the same unique name, so the work continues as a chain. schedule starts the
 * chain only when at least one item is pending.
 */
package com.teltalia.data

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.teltalia.KbeApp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive

class MetadataWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val repo = (applicationContext as KbeApp).repository
        // This permanent stop is reached only after the worker has returned Result.retry five
        // times.
        if (runAttemptCount >= 5) return Result.failure(workDataOf("reason" to "provider-unavailable"))
        val started = System.currentTimeMillis()
        var checked = 0
        var failures = 0
        // Each run works for at most four minutes, then hands over to a continuation.
        while (!isStopped && System.currentTimeMillis() - started < 4 * 60_000L) {
            val batch = repo.db.pendingMetadata()
            if (batch.isEmpty()) break
            for (media in batch) {
                currentCoroutineContext().ensureActive()
                if (isStopped || System.currentTimeMillis() - started >= 4 * 60_000L) break
                try {
                    repo.metadata(media)
                    checked++
                } catch (error: CancellationException) {
                    throw error
                } catch (e: Exception) {
                    failures++
                    repo.db.metadataFailed(media.id, System.currentTimeMillis() + java.util.concurrent.TimeUnit.HOURS.toMillis(1))
                    // Three failures in one run, as during an outage, end the run with retry.
                    // WorkManager then backs off exponentially, starting at 30 seconds.
                    if (failures >= 3) return Result.retry()
                }
                setProgress(workDataOf("checked" to checked))
                // Requests are at least 350 ms apart, so one four-minute run handles at most about
                // 685 items (240000 / 350).
                delay(350)
            }
        }
        currentCoroutineContext().ensureActive()
        when {
            // If items are still pending, the next run starts one second later. If only items
            // waiting to retry remain, it waits an hour, the same delay set for failures above.
            repo.db.pendingMetadata().isNotEmpty() -> enqueueContinuation(applicationContext, 1)
            repo.db.metadataCoverage().retrying > 0 -> enqueueContinuation(applicationContext, 60 * 60L)
        }
        return Result.success()
    }

    companion object {
        private fun enqueueContinuation(context: Context, delaySeconds: Long) {
            val request = OneTimeWorkRequestBuilder<MetadataWorker>()
                .setInitialDelay(delaySeconds, java.util.concurrent.TimeUnit.SECONDS)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, java.util.concurrent.TimeUnit.SECONDS)
                .build()
            // APPEND_OR_REPLACE adds the continuation after the running work instead of cancelling
            // it.
            WorkManager.getInstance(context).enqueueUniqueWork("kbe-metadata", ExistingWorkPolicy.APPEND_OR_REPLACE, request)
        }

        fun schedule(context: Context, db: CatalogDb, force: Boolean = false) {
            if (db.pendingMetadata(1).isEmpty()) return
            val request = OneTimeWorkRequestBuilder<MetadataWorker>()
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, java.util.concurrent.TimeUnit.SECONDS)
                .build()
            // KEEP leaves an existing chain untouched, while force replaces it and cancels a
            // running worker.
            WorkManager.getInstance(context).enqueueUniqueWork("kbe-metadata", if (force) ExistingWorkPolicy.REPLACE else ExistingWorkPolicy.KEEP, request)
        }
    }
}
