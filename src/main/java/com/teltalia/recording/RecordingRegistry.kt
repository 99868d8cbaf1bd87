/*
 * Keeps the list of local recordings in a StateFlow that is loaded from recordings.json on the IO
 * dispatcher at construction. Until ready completes, files holds the initial empty list.
 */
package com.teltalia.recording

import android.content.Context
import android.util.AtomicFile
import com.google.gson.Gson
import java.io.File
import java.util.WeakHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex

class RecordingRegistry(directory: File) {
    companion object {
        private val instances = WeakHashMap<Context, RecordingRegistry>()
        /**
         * Shares one registry per application context across callers.
         */
        @Synchronized fun get(context: Context): RecordingRegistry {
            val appContext = context.applicationContext
            return instances.getOrPut(appContext) { RecordingRegistry(context.filesDir) }
        }
    }
    val file = AtomicFile(File(directory, "recordings.json"))
    val lock = Mutex()
    val protectionLock = Mutex()
    val protecting = MutableStateFlow(false)
    val files = MutableStateFlow<List<LocalRecording>>(emptyList())
    val ready: Deferred<Unit> = CoroutineScope(SupervisorJob() + Dispatchers.IO).async {
        // A read or parse failure, or a null result from Gson such as for an empty file, leaves
        // the list empty.
        files.value = try { Gson().fromJson(file.readFully().decodeToString(), Array<LocalRecording>::class.java)?.toList() ?: emptyList() } catch (e: Exception) { emptyList() }
    }
}
