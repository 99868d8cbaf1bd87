/*
 * A no-argument callback that calls vm.groupMember with the group and content fixed when it is
 * built.
 */
package com.teltalia.ui

import com.teltalia.domain.Media
import com.teltalia.domain.PersonalGroup

internal class GroupMemberAction(
    private val vm: AppViewModel,
    private val group: PersonalGroup,
    private val content: Media,
) : () -> Unit {
    override fun invoke() {
        vm.groupMember(group, content)
    }
}
