/*
 * Marks a profile tile for accessibility as a button whose spoken description names both the
 * profile and its action.
 */
package com.teltalia.ui

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import com.teltalia.domain.Profile

internal class RoleSemantics(
    private val manage: Boolean,
    private val p: Profile,
) : (SemanticsPropertyReceiver) -> Unit {

    override fun invoke(semantics: SemanticsPropertyReceiver) {
        semantics.role = Role.Button
        // For example, a profile named Kids gives "Modifier Kids" when managing, otherwise
        // "Choisir Kids".
        semantics.contentDescription = if (manage) "Modifier ${p.name}" else "Choisir ${p.name}"
    }
}
