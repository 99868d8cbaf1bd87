/*
 * Pairs a list of media with a total count for one catalogue page.
 */
package com.teltalia.domain

data class CataloguePage(val items: List<Media>, val total: Int)
