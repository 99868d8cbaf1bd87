/*
 * Wraps a profile and its edit callback as a no-argument action.
 */
package com.teltalia.ui

import com.teltalia.domain.Profile

internal class EditAction(
    private val onEdit: (Profile) -> Unit,
    private val p: Profile,
) : () -> Unit {

    override fun invoke() = onEdit(p)
}
