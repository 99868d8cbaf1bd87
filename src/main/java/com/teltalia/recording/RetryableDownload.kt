package com.teltalia.recording

import java.io.IOException

/**
 * Carries a fixed message and no cause; it marks an interruption the caller may retry after
 * delayMs.
 */
internal class RetryableDownload(val delayMs: Long = 30_000L) : IOException("Connexion temporairement interrompue")
