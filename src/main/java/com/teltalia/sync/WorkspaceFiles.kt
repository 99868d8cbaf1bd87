/*
 * Groups a workspace id with its database and preferences values.
 */
package com.teltalia.sync

data class WorkspaceFiles(val id: String, val database: String, val preferences: String)
