package com.teltalia

import android.os.Looper
import android.view.View
import java.time.Duration
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.AndroidKeyStoreStub

/** Starts the app the way Android does (KbeApp from the manifest, then MainActivity) and reads what it shows. */
object AppHarness {
    fun launch(): ActivityController<MainActivity> {
        AndroidKeyStoreStub.install()
        return Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /** Runs the main looper (and lets background work go on) until [done] holds or [seconds] pass. */
    fun waitUntil(seconds: Long = 30, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25))
            if (done()) return true
            Thread.sleep(25)
        }
        return false
    }

    private fun composeRoot(view: View): ViewRootForTest? {
        if (view is ViewRootForTest) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) composeRoot(view.getChildAt(i))?.let { return it }
        return null
    }

    private fun texts(node: SemanticsNode): List<String> =
        (node.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
            (node.config.getOrNull(SemanticsProperties.ContentDescription) ?: emptyList()) +
            node.children.flatMap { texts(it) }

    /** Every text and content description on the activity's Compose screen, in tree order. */
    fun screenTexts(activity: MainActivity): List<String> {
        val root = composeRoot(activity.window.decorView) ?: return emptyList()
        return texts(root.semanticsOwner.unmergedRootSemanticsNode)
    }
}
