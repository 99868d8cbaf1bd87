/*
 * Holds three counts, total, checked and retrying, each defaulting to zero.
 */
package com.teltalia.domain

data class MetadataCoverage(val total: Int = 0, val checked: Int = 0, val retrying: Int = 0)
