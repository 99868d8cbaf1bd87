/*
 * Turns a Boolean toggle into wifi-on or wifi-off actions for one job's id.
 */
package com.teltalia.ui

import com.teltalia.recording.DownloadJob

internal class WifiToggleAction(
    private val onJobAction: (String, String) -> Unit,
    private val job: DownloadJob,
) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) = onJobAction(job.id, if (it) "wifi-on" else "wifi-off")
}
