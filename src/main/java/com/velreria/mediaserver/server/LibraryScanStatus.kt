/*
 * Serializable snapshot of the library scanner's state, settings and last outcome; trigger,
 * lastCompletedAt and lastError may be absent from JSON and then decode as null.
 */
package com.velreria.mediaserver.server

import kotlinx.serialization.Serializable

@Serializable
data class LibraryScanStatus(
    val state: LibraryScanState,
    val trigger: LibraryScanTrigger? = null,
    val message: String,
    val watchEnabled: Boolean,
    val periodicEnabled: Boolean,
    val totalRoots: Int,
    val lastUpdated: String,
    val lastCompletedAt: String? = null,
    val lastError: String? = null,
)
