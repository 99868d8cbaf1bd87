package com.teltalia.ui

import androidx.compose.runtime.MutableState

import com.teltalia.domain.Media

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun refreshDetail(
    vm: AppViewModel,
    previous: Media?,
    detail: MutableState<Media?>
) {
    // With no previous media nothing is read and the detail stays as it is. The lookup runs on the
    // IO dispatcher.
    val refreshed = previous?.let {
        withContext(Dispatchers.IO) {
            vm.repo.db.media(
                it.id
            )
        }
    }
    // Only replace the detail if the same media is still being shown.
    if (refreshed != null && detail.value?.id == refreshed.id) detail.value = refreshed
}
