package com.teltalia.sync

/**
 * A private top-level class, so only this file can name it.
 */
private class TvLoginUnauthorized : Exception()
