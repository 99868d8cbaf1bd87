/*
 * A no-argument callback that calls vm.moveGroup with the fixed group and content, passing 1 as
 * the step.
 */
package com.teltalia.ui

import com.teltalia.domain.Media
import com.teltalia.domain.PersonalGroup

internal class MoveDownAction(
    private val vm: AppViewModel,
    private val group: PersonalGroup,
    private val content: Media,
) : () -> Unit {
    override fun invoke() {
        vm.moveGroup(group, content, 1)
    }
}
