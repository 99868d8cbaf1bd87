/*
 * Click handler that removes the reminder's entity in a coroutine, then bumps the refresh counter
 * so its readers see the change. If removal throws, the counter stays unchanged.
 */
package com.teltalia.ui

import com.teltalia.reminders.GuideReminder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ReminderListRemoveLauncher(
    private val scope: CoroutineScope,
    private val vm: AppViewModel,
    private val row: GuideReminder,
    private val refresh: androidx.compose.runtime.MutableIntState,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            vm.removeReminder(row.entity)
            refresh.intValue = refresh.intValue + 1
        }
    }
}
