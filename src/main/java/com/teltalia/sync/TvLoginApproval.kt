/*
 * Carries an owner, a token hash and a source key as strings.
 */
package com.teltalia.sync

data class TvLoginApproval(val owner: String, val tokenHash: String, val sourceKey: String)
