/*
 * Saves a reminder for the given media and programme with the current lead value, then, on API 33
 * and later, requests the notification permission, closes the dialog flag and shows a confirmation
 * message.
 */
package com.teltalia.ui

import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.teltalia.data.Repository
import com.teltalia.domain.Media
import com.teltalia.domain.Programme
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

internal class ReminderActionSave(
    private val vm: AppViewModel,
    private val media: Media,
    private val programme: Programme,
    private val permission: ManagedActivityResultLauncher<String, Boolean>,
    private val lead: androidx.compose.runtime.MutableIntState,
    private val open: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            vm.addReminder(media, programme, lead.intValue)
            // Notification permission is a runtime request only from API 33, so older versions
            // skip it.
            if (Build.VERSION.SDK_INT >= 33) {
                permission.launch("android.permission.POST_NOTIFICATIONS")
            }
            open.value = false
            vm.message("Rappel enregistré.")
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            vm.message(Repository.safeError(exception))
        }
    }
}
