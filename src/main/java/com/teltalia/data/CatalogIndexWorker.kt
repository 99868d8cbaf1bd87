/*
 * Fills a local index in time-boxed runs under the unique work name "kbe-local-index". doWork
 * calls backfillIndexBatch on the repository database until a batch processes nothing, the worker
 * is stopped, or three minutes pass. It then either chains another run of itself while
 * hasPendingIndex reports work left, or hands off to MetadataWorker.schedule. schedule starts the
 * chain with KEEP, while the self-enqueue uses APPEND_OR_REPLACE so it can queue behind the run
 * that is still active.
 */
package com.teltalia.data

import android.content.Context
import android.os.SystemClock
import androidx.work.BackoffPolicy
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.teltalia.KbeApp
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Works in small bounded batches with a short delay between them. After the time
 * bound it re-enqueues itself only if unindexed titles remain; otherwise it
 * schedules the metadata work.
 */
class CatalogIndexWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val repository = (applicationContext as KbeApp).repository
        // Captured here so the callback passed to backfillIndexBatch can check this coroutine's
        // cancellation through its Job.
        val currentJob = currentCoroutineContext()[Job]
        val start = SystemClock.elapsedRealtime()
        try {
            while (!isStopped && SystemClock.elapsedRealtime() - start < MAX_WORK_MILLIS) {
                ensureActive()
                val processed = repository.db.backfillIndexBatch {
                    currentJob?.ensureActive()
                }
                // Zero rows means nothing is left to index, so the loop stops instead of waiting
                // out the three-minute bound.
                if (processed == 0) break
                delay(BATCH_DELAY_MILLIS)
            }
            // Checked again so a cancelled run does not schedule follow-up work.
            ensureActive()
            if (repository.db.hasPendingIndex()) {
                // With KEEP this request would be dropped, because this same unique work is still
                // running; APPEND_OR_REPLACE queues it to run after the current one.
                WorkManager.getInstance(applicationContext).enqueueUniqueWork(
                    "kbe-local-index",
                    ExistingWorkPolicy.APPEND_OR_REPLACE,
                    OneTimeWorkRequestBuilder<CatalogIndexWorker>().build(),
                )
            } else {
                MetadataWorker.schedule(applicationContext, repository.db)
            }
            Result.success()
        } catch (cancelled: CancellationException) {
            // Never convert a cancellation into a retry.
            throw cancelled
        } catch (e: Exception) {
            // runAttemptCount starts at 0, so failures on runs 0, 1 and 2 return retry and a
            // failure on the fourth run returns failure with a reason.
            if (runAttemptCount >= MAX_RETRIES) {
                Result.failure(Data.Builder().putString("reason", "local-index-unavailable").build())
            } else {
                Result.retry()
            }
        }
    }

    companion object {
        private const val MAX_RETRIES = 3
        private const val MAX_WORK_MILLIS = 3 * 60_000L
        private const val BATCH_DELAY_MILLIS = 500L

        /**
         * KEEP means a call while the chain is queued or running adds nothing; the 30-second
         * exponential backoff applies when a run returns retry.
         */
        fun schedule(context: Context) {
            WorkManager.getInstance(context).enqueueUniqueWork(
                "kbe-local-index",
                ExistingWorkPolicy.KEEP,
                OneTimeWorkRequestBuilder<CatalogIndexWorker>()
                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                    .build(),
            )
        }
    }
}
