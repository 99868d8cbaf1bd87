package com.teltalia.ui

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** Hour and minute of an epoch-millisecond time in the device's zone, e.g. "20:45". */
fun timeLabel(time: Long): String =
    DateTimeFormatter.ofPattern("HH:mm").format(Instant.ofEpochMilli(time).atZone(ZoneId.systemDefault()))
