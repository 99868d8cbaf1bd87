/*
 * Declares an empty class with no members or behavior.
 */
package com.teltalia.recording

class DownloadJobExternalSyntheticBackport1
