package com.teltalia.ui

import com.teltalia.domain.Source

// --- Sources ---
internal suspend fun AppViewModel.deleteSourceNow(source: Source) = repo.db.deleteSource(source.id)
