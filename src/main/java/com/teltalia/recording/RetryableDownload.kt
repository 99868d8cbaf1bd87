package com.teltalia.recording

import java.io.IOException

/**
 * Carries a fixed message and no cause; it marks an interruption the caller may retry.
 */
internal class RetryableDownload : IOException("Connexion temporairement interrompue")
