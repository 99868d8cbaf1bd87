/*
 * Browses the local network for _teltalia._tcp DNS-SD services and publishes a map from service
 * name to "address:port" through devices. Found services go into pending and are resolved one at a
 * time; the resolving flag, guarded by the pending lock, tells whether a resolve chain is running.
 * Each resolve callback starts the next queued resolve, and lost services are removed by name.
 * start has no effect while a listener is set; stop clears it so start can run again.
 */
package com.teltalia.remote

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import java.net.Inet4Address
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class RemoteDiscovery(
    context: Context,
) {
    private val manager = context.getSystemService(Context.NSD_SERVICE) as NsdManager
    private val mutable = MutableStateFlow<Map<String, String>>(emptyMap())
    val devices: StateFlow<Map<String, String>> = mutable.asStateFlow()
    private var listener: NsdManager.DiscoveryListener? = null
    private val pending = ArrayDeque<NsdServiceInfo>()
    private var resolving = false

    fun start() {
        // A repeat call while discovery is active does nothing.
        if (listener != null) return
        val current = object : NsdManager.DiscoveryListener {
            override fun onStartDiscoveryFailed(type: String, code: Int) = Unit
            override fun onStopDiscoveryFailed(type: String, code: Int) = Unit
            override fun onDiscoveryStarted(type: String) = Unit
            override fun onDiscoveryStopped(type: String) = Unit
            override fun onServiceLost(info: NsdServiceInfo) {
                mutable.value = mutable.value - info.serviceName
            }

            override fun onServiceFound(info: NsdServiceInfo) {
                if (!info.serviceType.contains("_teltalia._tcp")) return
                // Resolves run one at a time; the next queued service starts when one finishes.
                synchronized(pending) {
                    pending.addLast(info)
                    // A chain is already running and will take this entry from the queue later.
                    if (resolving) return
                    resolving = true
                }
                resolveNext()
            }
        }
        listener = current
        runCatching { manager.discoverServices("_teltalia._tcp.", NsdManager.PROTOCOL_DNS_SD, current) }
    }

    private fun resolveNext() {
        while (true) {
            val next = synchronized(pending) {
                // resolving drops to false only when the queue is empty, so the next found service
                // starts a new chain.
                pending.removeFirstOrNull().also { resolving = it != null }
            } ?: return
            // If resolveService throws, the loop moves on to the next queued service so the chain
            // does not stop with resolving still true.
            val started = runCatching {
                manager.resolveService(next, object : NsdManager.ResolveListener {
                    override fun onResolveFailed(info: NsdServiceInfo, code: Int) = resolveNext()
                    override fun onServiceResolved(info: NsdServiceInfo) {
                        val host = info.host
                        // Only private IPv4 addresses on the local network are kept.
                        if (host is Inet4Address && host.isSiteLocalAddress) {
                            mutable.value = mutable.value + (info.serviceName to "${host.hostAddress}:${info.port}")
                        }
                        resolveNext()
                    }
                })
            }.isSuccess
            if (started) return
        }
    }

    fun stop() {
        // Errors when stopping are ignored and the listener is cleared anyway; entries already in
        // devices remain.
        listener?.let { current -> runCatching { manager.stopServiceDiscovery(current) } }
        listener = null
    }
}
