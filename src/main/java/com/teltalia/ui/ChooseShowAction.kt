/*
 * Binds a show to its choose callback, giving a no-argument action that can be invoked later.
 */
package com.teltalia.ui

import com.teltalia.domain.TvmazeShow

internal class ChooseShowAction(
    private val onChoose: (TvmazeShow) -> Unit,
    private val show: TvmazeShow,
) : () -> Unit {
    override fun invoke() {
        onChoose(show)
    }
}
