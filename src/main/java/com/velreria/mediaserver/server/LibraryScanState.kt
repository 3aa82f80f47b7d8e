/*
 * Serializable scan status enum whose constants are encoded and decoded as the lowercase strings
 * given by their SerialName annotations.
 */
package com.velreria.mediaserver.server

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class LibraryScanState {
    @SerialName("idle")
    IDLE,

    @SerialName("running")
    RUNNING,

    @SerialName("queued")
    QUEUED,

    @SerialName("failed")
    FAILED,
}
