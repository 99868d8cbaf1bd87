/*
 * Wraps a profile and its avatar callback as a no-argument action.
 */
package com.teltalia.ui

import com.teltalia.domain.Profile

internal class AvatarAction(
    private val onAvatar: (Profile) -> Unit,
    private val p: Profile,
) : () -> Unit {

    override fun invoke() = onAvatar(p)
}
