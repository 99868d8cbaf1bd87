/*
 * Polls the login client until a pending TV login is linked, then signs the device in and calls
 * the callback held in onConnected. Each pass recomputes the seconds left before expiresAtElapsed,
 * publishes them to remainingSeconds and ends with TvLoginExpired at zero. User-facing status text
 * goes through message. Cancellation and expiry propagate at once, while other errors are retried
 * until three in a row raise a SourceFailure.
 */
package com.teltalia.ui

import android.os.SystemClock
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.teltalia.KbeApp
import com.teltalia.domain.SourceFailure
import com.teltalia.sync.SourceVault
import com.teltalia.sync.TvLoginClient
import com.teltalia.sync.TvLoginExpired
import com.teltalia.sync.TvLoginRequest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun kotlinx.coroutines.CoroutineScope.runLoginPolling(
    expiresAtElapsed: Long,
    requiresNewLogin: Boolean,
    app: KbeApp,
    loginRequest: MutableState<TvLoginRequest?>,
    remainingSeconds: MutableIntState,
    onConnected: State<() -> Unit>,
    tvLoginClient: TvLoginClient,
    message: MutableState<String>,
) {
    // Counts consecutive failed polls only, since any pass without an exception resets it to zero.
    var transientFailures = 0
    while (isActive) {
        val currentRequest = loginRequest.value
        // Integer division truncates, so 2999 ms left shows 2 and 999 ms shows 0, which already
        // counts as expired; expiresAtElapsed must come from the same elapsedRealtime clock.
        remainingSeconds.intValue = ((expiresAtElapsed - SystemClock.elapsedRealtime()) / 1000)
            .toInt()
            .coerceAtLeast(0)
        if (remainingSeconds.intValue == 0) throw TvLoginExpired()
        try {
            when {
                requiresNewLogin -> {
                    // A null request yields no link, so the loop just waits and polls again.
                    val linked = currentRequest?.let { active ->
                        tvLoginClient.poll(active)
                    }
                    if (linked != null) {
                        message.value = "Connexion du compte…"
                        val root = SourceVault.decode(linked.sourceKey)
                        try {
                            app.accounts.loginDevice(linked.tokenHash, linked.owner, root)
                        } finally {
                            // Clear the decoded key once it is no longer needed.
                            root.fill(0)
                        }
                        onConnected.value()
                        return
                    }
                }
                // Without a required new login, polling continues only while QR pairing is active.
                app.remoteReceiver.state.value.qrActive -> {
                    val linked = currentRequest?.let { active ->
                        tvLoginClient.poll(active)
                    }
                    if (linked != null) {
                        message.value = "Connexion du compte…"
                        val root = SourceVault.decode(linked.sourceKey)
                        try {
                            app.accounts.loginDevice(linked.tokenHash, linked.owner, root)
                        } finally {
                            // Clear the decoded key once it is no longer needed.
                            root.fill(0)
                        }
                        onConnected.value()
                        return
                    }
                }
                else -> {
                    // Neither a new login nor QR pairing is pending, so the connection is treated
                    // as complete.
                    onConnected.value()
                    return
                }
            }
            transientFailures = 0
            message.value = ""
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: TvLoginExpired) {
            throw failure
        } catch (failure: Exception) {
            transientFailures++
            message.value = "Réseau indisponible. Nouvelle tentative…"
            // With a 700 ms delay, for example, three straight failures end polling after about
            // 1.4 s of waiting.
            if (transientFailures >= 3) {
                throw SourceFailure("Connexion interrompue. Affichez un nouveau QR code.")
            }
        }
        // A required new login is polled every 2.5 s, QR pairing every 0.7 s.
        delay(if (requiresNewLogin) 2_500 else 700)
    }
}
