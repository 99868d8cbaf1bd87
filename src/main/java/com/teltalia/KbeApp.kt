/*
 * Builds app-wide services lazily and maps the current cloud account to a cached CloudWorkspace.
 * On start it clears the old live-buffer cache, restores recording schedules and reminders, and
 * schedules background workers in an IO scope. ForegroundSync drives the workspace sync loop, so
 * it runs while any activity is visible and gets a final, time-limited sync when the last one
 * stops. It also supplies a Coil image loader sized by device performance and a default
 * WorkManager configuration.
 */
package com.teltalia

import android.app.Application
import android.content.res.Configuration
import coil.ImageLoader
import coil.ImageLoaderFactory
import androidx.work.Configuration as WorkConfiguration
import coil.disk.DiskCache
import coil.memory.MemoryCache
import com.teltalia.data.CatalogDb
import com.teltalia.data.DevicePerformanceStore
import com.teltalia.data.FollowedCalendarRepository
import com.teltalia.data.Network
import com.teltalia.data.RefreshWorker
import com.teltalia.data.ReleaseCalendarRepository
import com.teltalia.data.Repository
import com.teltalia.data.SecretStore
import com.teltalia.data.Vault
import com.teltalia.recording.DownloadQueue
import com.teltalia.recording.VideoMaintenanceWorker
import com.teltalia.reminders.GuideReminders
import com.teltalia.remote.RemoteClient
import com.teltalia.remote.RemoteReceiver
import com.teltalia.scheduling.ScheduledRecordings
import com.teltalia.sync.CloudAccounts
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.first
import okhttp3.Dispatcher
import okhttp3.OkHttpClient

open class KbeApp : Application(), ImageLoaderFactory, WorkConfiguration.Provider {
    val performance by lazy { DevicePerformanceStore(this) }
    val guideReminders by lazy { GuideReminders(this) }
    val recordingSchedule by lazy { ScheduledRecordings(this) }
    val videoDownloads by lazy { DownloadQueue(this) }
    val remoteReceiver by lazy { RemoteReceiver(this, secretStore()) }
    val remoteClient by lazy { RemoteClient(this, secretStore()) }
    /**
     * True if any leanback, television or Fire TV feature is present or the UI mode type is
     * television; it is computed once per process.
     */
    val hasTelevisionFeatures by lazy {
        packageManager.hasSystemFeature("android.software.leanback") ||
            packageManager.hasSystemFeature("android.hardware.type.television") ||
            packageManager.hasSystemFeature("amazon.hardware.fire_tv") ||
            (resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK) ==
            Configuration.UI_MODE_TYPE_TELEVISION
    }
    /**
     * The size cap is read from the performance profile when the cache is first built, so later
     * profile changes do not resize it.
     */
    private val artworkDiskCache by lazy {
        DiskCache.Builder()
            .directory(cacheDir.resolve("artwork"))
            .maxSizeBytes(performance.current.artworkDiskBytes)
            .build()
    }
    open val accounts by lazy { CloudAccounts(this, vault = secretStore()) }
    private val spaces = mutableMapOf<String, CloudWorkspace>()

    open fun secretStore(): SecretStore =
        Vault(this)

    /**
     * Each read asks accounts for the current files and keys the cache by "id:database", so
     * switching accounts or databases yields another workspace and switching back reuses the
     * earlier one; nothing here removes entries.
     */
    val workspace: CloudWorkspace
        get() = synchronized(spaces) {
            val files = accounts.workspace()
            spaces.getOrPut("${files.id}:${files.database}") { CloudWorkspace(this, files) }
        }

    /**
     * These read through workspace every time and so follow account switches, while
     * releaseCalendar is one file shared by every account.
     */
    val database: CatalogDb get() = workspace.database
    val repository: Repository get() = workspace.repository
    val followedCalendar: FollowedCalendarRepository get() = workspace.followedCalendar
    val releaseCalendar by lazy {
        ReleaseCalendarRepository(
            file = File(filesDir, "release-calendar-v1.json"),
        )
    }
    /**
     * SupervisorJob keeps one failing child, such as the exit sync, from cancelling the other work
     * launched here.
     */
    val persistenceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * The TV remote receiver: resume binds it to the current account and starts it with a fresh
     * PIN, refresh draws a new PIN, revoke forgets every paired phone.
     */
    fun resumeRemoteAuthorization() {
        // The receiver is bound to the current account id before a new pairing code is drawn.
        remoteReceiver.owner(workspace.files.id)
        remoteReceiver.pairingCode()
    }

    fun refreshRemoteAuthorization() = remoteReceiver.pairingCode()

    fun revokeRemoteAuthorizations() = remoteReceiver.revoke()
    @Volatile var playingLocalVideoId: String? = null
    @Volatile var playingSourceId: String? = null

    override fun onCreate() {
        super.onCreate()
        // Listing happens on the calling thread and gives an empty list when the directory is
        // missing; deletion then runs on IO.
        val legacy = File(cacheDir, "live-buffer").listFiles()?.toList().orEmpty()
        persistenceScope.launch {
            legacy.forEach(File::deleteRecursively)
            recordingSchedule.restore()
            // Failures in the steps wrapped by runCatching are swallowed so the later scheduling
            // steps still run.
            runCatching { guideReminders.restore(true) }
            runCatching {
                val settings = workspace.settings
                // The sync interval comes from the profile in the first emitted preferences.
                val preferences = workspace.settings.flow.first()
                RefreshWorker.schedule(this@KbeApp, settings.forProfile(preferences.profile).syncHours)
            }
            runCatching { VideoMaintenanceWorker.schedule(this@KbeApp) }
        }
        registerActivityLifecycleCallbacks(
            ForegroundSync(
                started = { workspace.loop?.start() },
                stopped = {
                    val loop = workspace.loop
                    loop?.stop()
                    // One last sync when the app leaves the foreground, bounded to 15 seconds.
                    loop?.let {
                        // This runs in persistenceScope rather than an activity scope, so it
                        // outlives the stopped activities; a timeout cancels syncOnce and is
                        // ignored.
                        persistenceScope.launch {
                            try {
                                withTimeout(15_000) { it.syncOnce() }
                            } catch (_: TimeoutCancellationException) {
                            }
                        }
                    }
                },
            ),
        )
    }

    /** WorkManager's default set-up, also when no start-up provider ran before onCreate (as under Robolectric). */
    override val workManagerConfiguration: WorkConfiguration get() = WorkConfiguration.Builder().build()

    /**
     * Cache headers are ignored, so artwork kept on disk is reused whatever expiry the server
     * sends; on light devices the shared artwork client is copied with its own dispatcher.
     */
    override fun newImageLoader(): ImageLoader = ImageLoader.Builder(this)
        .okHttpClient {
            // Low-end devices get a throttled dispatcher for artwork requests.
            if (performance.current.light) Network.artworkClient.newBuilder()
                .dispatcher(Dispatcher().apply {
                    // At most four artwork requests run at once, and no more than two go to one
                    // host.
                    maxRequests = 4
                    maxRequestsPerHost = 2
                })
                .build() else Network.artworkClient
        }
        .memoryCache {
            // The memory cache takes 6% of the memory available to the app on light devices and
            // 15% otherwise; with 256 MB available that is about 15 MB versus 38 MB.
            MemoryCache.Builder(this)
                .maxSizePercent(if (performance.current.light) 0.06 else 0.15)
                .build()
        }
        .diskCache { artworkDiskCache }
        .respectCacheHeaders(false)
        .build()
}
