package com.teltalia.sync

/**
 * Internal, so TvLoginClient can throw and catch it.
 */
internal class TvLoginUnauthorized : Exception()
