package com.teltalia.domain

/** Connection settings for a [Source]. */
data class SourceConfig(
    val url: String = "",
    val username: String = "",
    val password: String = "",
    val epgUrl: String = "",
    val token: String = "",
    val userId: String = "",
)
