/*
 * Pairs two nullable programmes with two heading strings.
 */
package com.teltalia.domain

data class ProgrammePair(val first: Programme?, val second: Programme?, val heading: String, val secondHeading: String)
