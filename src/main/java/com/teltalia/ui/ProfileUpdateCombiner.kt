/*
 * Joins a profile id and an app update status into one Pair, with the profile first.
 */
package com.teltalia.ui

import com.teltalia.domain.AppUpdateStatus

internal class ProfileUpdateCombiner : suspend (String, AppUpdateStatus) -> Pair<String, AppUpdateStatus> {
    override suspend fun invoke(profile: String, update: AppUpdateStatus): Pair<String, AppUpdateStatus> =
        profile to update
}
