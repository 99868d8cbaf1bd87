/*
 * Show record and its seasons, looked up by media id for notifications.
 */
package com.teltalia.domain

data class SeasonNotificationSource(val show: TvmazeShow?, val seasons: List<TvmazeSeason>)
