/*
 * Holds the backend base address and publishable key as constants.
 */
package com.teltalia.sync

object CloudConfig {
    const val URL = "https://sync-backend.example"
    const val KEY = "YOUR_SUPABASE_PUBLISHABLE_KEY"
}
