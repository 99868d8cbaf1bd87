/*
 * Choice lists for catalogue filtering; every list defaults to empty.
 */
package com.teltalia.domain

data class CatalogueFacets(
    val years: List<Int> = emptyList(),
    val ratings: List<Double> = emptyList(),
    val genres: List<CatalogueOption> = emptyList(),
    val sources: List<CatalogueOption> = emptyList()
)
