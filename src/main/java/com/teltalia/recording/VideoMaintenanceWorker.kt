package com.teltalia.recording

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.teltalia.KbeApp
import java.util.concurrent.TimeUnit

/**
 * Daily upkeep of the local video library: for each profile of the open account, watched videos
 * older than that profile's cleanupDays are removed, sparing the one being played.
 */
class VideoMaintenanceWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val app = applicationContext as KbeApp
        val workspace = app.workspace
        val recorder = app.videoDownloads.recorder
        workspace.database.profiles().forEach { profile ->
            val days = workspace.settings.forProfile(profile.id).cleanupDays
            recorder.maintain(workspace.files.id, profile.id, days, activeId = app.playingLocalVideoId)
        }
        return Result.success()
    }

    companion object {
        fun schedule(context: Context) {
            val request = PeriodicWorkRequestBuilder<VideoMaintenanceWorker>(1, TimeUnit.DAYS).build()
            WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork("kbe-video-maintenance", ExistingPeriodicWorkPolicy.UPDATE, request)
        }
    }
}
