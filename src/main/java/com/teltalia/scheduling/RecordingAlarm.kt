package com.teltalia.scheduling

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import com.teltalia.KbeApp

/**
 * Fires at a scheduled recording's padded start. The job is claimed first, so a repeated alarm
 * cannot start it twice, then RecordingService records it in the foreground.
 */
class RecordingAlarm : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val id = intent.getStringExtra("job") ?: return
        val app = context.applicationContext as KbeApp
        if (!app.recordingSchedule.claim(id)) return
        ContextCompat.startForegroundService(context, Intent(context, RecordingService::class.java).putExtra("job", id))
    }
}
