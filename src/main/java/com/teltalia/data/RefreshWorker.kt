/*
 * A background job re-syncs sources and, when a source has an EPG URL, also imports its guide.
 * schedule either cancels the single unique periodic job or enqueues it under that name. doWork
 * reads the sync interval from settings again instead of relying on the scheduled period, so a run
 * already queued still stops when the setting is zero. Each source is handled on its own, so one
 * failure does not skip the others, but any failure makes the whole run retry.
 */
package com.teltalia.data

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.teltalia.KbeApp
import com.teltalia.domain.SourceKind
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first

/**
 * Background repolling of sources + EPG. One unique periodic job; interval governed by
 * settings.syncHours (0 = off → cancels the job). Only active, non-demo sources whose last sync
 * is older than the interval are polled.
 */
class RefreshWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val app = applicationContext as KbeApp
        val repo = app.repository
        val hours = app.workspace.settings.flow.first().syncHours
        if (hours <= 0) return Result.success()
        var anyFailed = false
        repo.db.sources()
            .filter {
                // Example with hours = 6: the cutoff is now − 21,600,000 ms plus the minimum flex.
                // The flex allowance still polls a source synced just under six hours ago, which
                // happens when a run fires early in its flex window.
                it.active && it.kind != SourceKind.DEMO &&
                    it.syncedAt < System.currentTimeMillis() - hours * 3_600_000L +
                    PeriodicWorkRequest.MIN_PERIODIC_FLEX_MILLIS
            }
            .forEach {
                try {
                    repo.sync(it)
                    if (it.config.epgUrl.isNotBlank()) repo.importEpg(it)
                } catch (cancelled: CancellationException) {
                    // Rethrown so that a stopped or cancelled worker ends at once and is not
                    // counted as a failed source.
                    throw cancelled
                } catch (_: Exception) {
                    anyFailed = true
                }
            }
        return if (anyFailed) Result.retry() else Result.success()
    }

    companion object {
        fun schedule(context: Context, hours: Int) {
            val wm = WorkManager.getInstance(context)
            if (hours <= 0) {
                wm.cancelUniqueWork("kbe-refresh")
                return
            }
            val req = PeriodicWorkRequestBuilder<RefreshWorker>(hours.toLong(), TimeUnit.HOURS)
                .setConstraints(
                    Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build(),
                )
                .build()
            // UPDATE keeps the existing unique job but replaces its period and constraints with
            // the new request.
            wm.enqueueUniquePeriodicWork("kbe-refresh", ExistingPeriodicWorkPolicy.UPDATE, req)
        }
    }
}
