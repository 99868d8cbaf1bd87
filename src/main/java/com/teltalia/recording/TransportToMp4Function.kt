package com.teltalia.recording

import java.io.File

/**
 * Adapts VideoFiles.transportToMp4 into a plain (input, output) function value.
 */
internal class TransportToMp4Function(private val receiver: VideoFiles) : (File, File) -> Unit {
    override fun invoke(p1: File, p2: File) = receiver.transportToMp4(p1, p2)
}
