/*
 * Runs the video download queue as a coroutine WorkManager job kept in the foreground by an
 * ongoing notification. doWork gives runQueue a callback that replaces the notification with the
 * current title and percentage on each progress report. Every notification is built by foreground,
 * which reuses channel kbe_downloads and id 712, so each update replaces the previous one.
 */
package com.teltalia.recording

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import com.teltalia.KbeApp
import com.teltalia.MainActivity
import com.teltalia.R

class VideoDownloadWorker(context: Context, parameters: WorkerParameters) : CoroutineWorker(context, parameters) {
    override suspend fun getForegroundInfo(): ForegroundInfo = foreground("Reprise des téléchargements…")

    override suspend fun doWork(): Result {
        // Assumes the application object is KbeApp; any other class makes this cast throw.
        val downloads = (applicationContext as KbeApp).videoDownloads
        // A true result from runQueue requests a retry, and false ends as success. Progress of 50 out
        // of 200 bytes shows " · 25 %"; a total of 0 omits it and avoids dividing by zero.
        return if (downloads.runQueue { setForeground(foreground(it.title + if (it.total > 0) " · ${it.bytes * 100 / it.total} %" else "")) }) {
            Result.retry()
        } else Result.success()
    }

    private fun foreground(message: String): ForegroundInfo {
        val manager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist only from API 26; creating one again with the same id adds no second
        // channel.
        if (Build.VERSION.SDK_INT >= 26) manager.createNotificationChannel(
            NotificationChannel("kbe_downloads", "Téléchargements KBE Stream", NotificationManager.IMPORTANCE_LOW)
        )
        // FLAG_IMMUTABLE is required on recent Android versions; tapping the notification opens
        // MainActivity.
        val intent = PendingIntent.getActivity(applicationContext, 712, Intent(applicationContext, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val notification = NotificationCompat.Builder(applicationContext, "kbe_downloads")
            .setSmallIcon(R.mipmap.ic_launcher).setContentIntent(intent).setContentTitle("Mes vidéos")
            .setContentText(message).setOngoing(true).setOnlyAlertOnce(true).build()
        // API 29 and later take a foreground service type, here data sync.
        return if (Build.VERSION.SDK_INT >= 29) ForegroundInfo(712, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        else ForegroundInfo(712, notification)
    }
}
