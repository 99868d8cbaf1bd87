package com.teltalia.reminders

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.teltalia.KbeApp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Fires at a guide reminder's alert time and has GuideReminders post its notification. */
class ReminderAlarm : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val owner = intent.getStringExtra("owner") ?: return
        val profile = intent.getStringExtra("profile") ?: return
        val entity = intent.getStringExtra("entity") ?: return
        val app = context.applicationContext as KbeApp
        // The broadcast is kept alive until the database reads and the notification are done.
        val result = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                runCatching { app.guideReminders.deliver(owner, profile, entity) }
            } finally {
                result.finish()
            }
        }
    }
}
