/*
 * Four download stages declared in order: connect, transfer, verify, save.
 */
package com.teltalia.recording

enum class VideoDownloadPhase { CONNECT, TRANSFER, VERIFY, SAVE }
