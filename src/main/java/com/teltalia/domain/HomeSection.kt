package com.teltalia.domain

/** A home screen rail: its saved id and its title. */
data class HomeSection(val id: String, val title: String)
