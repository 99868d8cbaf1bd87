package com.teltalia.ui

import com.teltalia.KbeApp

/**
 * Re-registers scheduled guide reminders; failures are ignored.
 */
internal fun AppViewModel.restoreGuideReminders() {
    // Any exception from restoring reminders is swallowed, so the reload continues regardless.
    runCatching { getApplication<KbeApp>().guideReminders.restore() }
}
