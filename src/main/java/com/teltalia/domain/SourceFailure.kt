/*
 * An Exception subclass that only forwards its message and optional cause.
 */
package com.teltalia.domain

class SourceFailure(message: String, cause: Throwable? = null) : Exception(message, cause)
