/*
 * Menu action that, on each click, asks the given activity to enter picture-in-picture mode with
 * params built fresh and a fixed 16:9 aspect ratio.
 */
package com.teltalia.ui

import android.app.Activity
import android.app.PictureInPictureParams
import android.util.Rational
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.PipItem(activity: Activity) {
    Action("PiP", {
        activity.enterPictureInPictureMode(
            PictureInPictureParams.Builder()
                .setAspectRatio(Rational(16, 9))
                .build()
        )
    })
}
