/*
 * Holds a possibly absent sealed envelope together with a numeric revision.
 */
package com.teltalia.sync

data class SourceVaultInfo(val envelope: SealedValue?, val revision: Long)
