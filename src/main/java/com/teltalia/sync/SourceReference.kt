/*
 * Pairs a source id and name with its SourceKind.
 */
package com.teltalia.sync

import com.teltalia.domain.SourceKind

data class SourceReference(val id: String, val name: String, val kind: SourceKind)
