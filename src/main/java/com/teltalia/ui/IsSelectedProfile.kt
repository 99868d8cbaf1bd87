/*
 * Reports whether the settings' stored profile equals this profile's id.
 */
package com.teltalia.ui

import com.teltalia.data.Settings
import com.teltalia.domain.Profile

fun isSelectedProfile(settings: Settings, profile: Profile): Boolean = settings.profile == profile.id
