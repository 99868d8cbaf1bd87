/*
 * Wraps onDetail, bound to one programme, as a no-argument click callback.
 */
package com.teltalia.ui

import com.teltalia.domain.Programme

internal class ProgrammeCardDetailClick(
    private val onDetail: (Programme) -> Unit,
    private val p: Programme,
) : () -> Unit {
    override fun invoke() {
        onDetail(p)
    }
}
