/*
 * Hands playback over to a peer in two phases. A prepare message carries the request as JSON and
 * must reach "ready". Local playback then stops, and a commit must reach "playing". Each reply is
 * polled until it shows an accepted phase, fails, or times out. Every failure becomes a
 * TransferOutcome whose prepared flag shows whether local playback had already been stopped.
 */
package com.teltalia.remote

import com.google.gson.Gson
import com.google.gson.JsonObject
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout
import java.util.concurrent.CancellationException

class TransferSender(private val send: suspend (type: String, payload: String, peer: String) -> JsonObject) {
    suspend fun transfer(request: TransferRequest, peerId: String, stopLocal: suspend () -> Unit): TransferOutcome {
        // Becomes true once the TV is ready and local playback is being stopped.
        var prepared = false
        // Prepare may take 30 s and commit 25 s. Timeouts are caught before CancellationException,
        // which TimeoutCancellationException extends; otherwise they would be rethrown instead of
        // reported.
        return try { val first = send("transfer.prepare", Gson().toJson(request), peerId); await(request.id, peerId, first, setOf("ready"), 30_000); prepared = true; stopLocal(); val committed = send("transfer.commit", request.id, peerId); await(request.id, peerId, committed, setOf("playing"), 25_000); TransferOutcome(request.id, peerId, true, true, "Lecture transférée sur la TV.") }
        catch (e: TimeoutCancellationException) { TransferOutcome(request.id, peerId, prepared, false, "La TV n’a pas répondu dans le délai prévu.") }
        catch (e: CancellationException) { throw e }
        catch (e: Exception) { TransferOutcome(request.id, peerId, prepared, false, if (prepared) "La TV n’a pas confirmé la lecture. Vous pouvez demander à reprendre ici." else "Transfert indisponible. Vérifiez le réseau, le profil et la source sur la TV.") }
    }
    /**
     * This is true only if "cancelled" arrives within 10 s and that reply sets safeToResume; any
     * other failure gives false.
     */
    suspend fun cancelAndConfirm(id: String, peer: String): Boolean = try { val s=send("transfer.cancel", id, peer); await(id, peer, s, setOf("cancelled"), 10_000)["safeToResume"]?.asBoolean == true } catch (e: TimeoutCancellationException) { false } catch (e: CancellationException) { throw e } catch (e: Exception) { false }
    // Polls the transfer status from the initial reply until one of the valid phases is reached.
    private suspend fun await(id: String, peer: String, initial: JsonObject, valid: Set<String>, timeout: Long): JsonObject = withTimeout(timeout) { var s=initial; while (true) { require(s["id"]?.asString == id); val phase=s["phase"]?.asString.orEmpty(); if (phase in valid) break; if (phase in setOf("failed","cancelled","expired","none")) error("Transfert refusé"); delay(200); s=send("transfer.status", id, peer) }; s }
}
