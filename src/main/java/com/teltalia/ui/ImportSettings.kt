package com.teltalia.ui

import com.teltalia.sync.LocalTransfer

// --- Backup / transfer ---
internal suspend fun AppViewModel.importSettings(json: String) =
    LocalTransfer(repo.db).import(json)
