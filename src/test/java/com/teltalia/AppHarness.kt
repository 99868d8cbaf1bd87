package com.teltalia

import android.os.Looper
import android.view.View
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.EmptyCoroutineContext
import android.view.ViewGroup
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModelProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import stubs.AndroidKeyStoreStub

/** Starts the app the way Android does (KbeApp from the manifest, then MainActivity) and reads what it shows. */
object AppHarness {
    fun launch(): ActivityController<MainActivity> {
        AndroidKeyStoreStub.install()
        forgetEarlierApp()
        // While setup() idles, Robolectric's running frame clock moves the app's clock on at each frame asked: the startup's
        // progress animation would run it (and the app's 45 s startup timeout) far ahead of real time. Paused for setup() alone.
        val paused = ShadowChoreographer.isPaused()
        ShadowChoreographer.setPaused(true)
        try { return Robolectric.buildActivity(MainActivity::class.java).setup() } finally { ShadowChoreographer.setPaused(paused) }
    }

    private var lastApp: Any? = null

    /**
     * Process-wide singletons keep the app of an earlier test in the same JVM: ViewModel's AndroidViewModelFactory
     * (it would hand MainActivity a view model on the old app) and the settings DataStore. Each test's app gets its own;
     * the app of this test keeps the one it already opened. Compose's UI dispatcher is process-wide too: Robolectric drops
     * the looper messages of the earlier test, which leaves it marked "dispatch scheduled" for ever (no recomposition).
     */
    fun forgetEarlierApp() {
        val app = RuntimeEnvironment.getApplication()
        if (lastApp === app) return
        if (lastApp != null) {
            ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
            Class.forName("com.teltalia.data.SettingsKt").getDeclaredField("preferences\$delegate").apply { isAccessible = true }.get(null)
                .let { d -> d.javaClass.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(d, null) }
            (AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher).let { d ->
                listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch").forEach { AndroidUiDispatcher::class.java.getDeclaredField(it).apply { isAccessible = true }.setBoolean(d, false) }
                d.dispatch(EmptyCoroutineContext, Runnable {})
            }
        }
        lastApp = app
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
