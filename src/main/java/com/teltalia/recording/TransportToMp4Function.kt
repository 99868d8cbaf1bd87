/*
 * Adapts VideoFiles.transportToMp4 into a plain function value that takes an input file and an
 * output file.
 */
package com.teltalia.recording

import java.io.File

internal class TransportToMp4Function(private val receiver: VideoFiles) : (File, File) -> Unit {
    override fun invoke(input: File, output: File) = receiver.transportToMp4(input, output)
}
