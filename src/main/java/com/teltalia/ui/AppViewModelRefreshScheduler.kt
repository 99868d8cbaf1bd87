package com.teltalia.ui

/** Schedules the metadata refresh through the repository. */
internal fun AppViewModel.scheduleMetadataRefresh(): Boolean = repo.scheduleMetadata(true)
