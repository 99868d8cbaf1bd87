/*
 * Click handler that launches a coroutine to open the reminder's entity through the view model,
 * passes the resulting media to onPlay and then calls onClose. Failures other than cancellation
 * become a message via Repository.safeError, and onPlay and onClose are skipped when opening
 * fails.
 */
package com.teltalia.ui

import com.teltalia.data.Repository
import com.teltalia.domain.Media
import com.teltalia.reminders.GuideReminder
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ReminderListPlayLauncher(
    private val scope: CoroutineScope,
    private val onPlay: (Media) -> Unit,
    private val vm: AppViewModel,
    private val row: GuideReminder,
    private val onClose: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            try {
                val media = vm.openReminder(row.entity)
                onPlay(media)
                onClose()
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                vm.message(Repository.safeError(exception))
            }
        }
    }
}
