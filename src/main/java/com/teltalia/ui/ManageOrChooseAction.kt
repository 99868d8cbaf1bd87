/*
 * Binds a profile to a no-argument action that edits it in manage mode and chooses it otherwise.
 */
package com.teltalia.ui

import com.teltalia.domain.Profile

internal class ManageOrChooseAction(
    private val manage: Boolean,
    private val onEdit: (Profile) -> Unit,
    private val p: Profile,
    private val onChoose: (Profile) -> Unit,
) : () -> Unit {

    override fun invoke() = if (manage) onEdit(p) else onChoose(p)
}
