/*
 * An IOException that carries a retry delay, which defaults to one minute.
 */
package com.teltalia.data

import java.io.IOException

class CalendarFailure(message: String, val retryAfterMillis: Long = 60_000) : IOException(message)
