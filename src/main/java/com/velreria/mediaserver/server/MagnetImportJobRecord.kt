/*
 * Tracks one magnet import job: its request, replaceable snapshot, optional push target and
 * future, and cancel flag.
 */
package com.velreria.mediaserver.server

import java.util.concurrent.Future

internal data class MagnetImportJobRecord(
    val id: String,
    val request: MagnetImportRequest,
    var snapshot: MagnetImportJobSnapshot,
    val pushTarget: PushRelayTarget? = null,
    var future: Future<*>? = null,
    @Volatile var cancelRequested: Boolean = false
) {
    /**
     * Computed on each read, so it follows any replacement of snapshot.
     */
    val updatedAt: String
        get() = snapshot.updatedAt
}
