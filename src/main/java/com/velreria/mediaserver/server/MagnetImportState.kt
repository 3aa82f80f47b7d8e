/*
 * Lifecycle states of a magnet import job, serialized as snake_case. The tests treat SUCCEEDED,
 * FAILED and CANCELED as end states, and they show that failed and canceled jobs are retryable.
 */
package com.velreria.mediaserver.server

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class MagnetImportState {
    @SerialName("queued")
    QUEUED,

    @SerialName("fetching_metadata")
    FETCHING_METADATA,

    @SerialName("planning")
    PLANNING,

    @SerialName("downloading")
    DOWNLOADING,

    @SerialName("uploading")
    UPLOADING,

    @SerialName("scanning")
    SCANNING,

    @SerialName("succeeded")
    SUCCEEDED,

    @SerialName("failed")
    FAILED,

    @SerialName("canceled")
    CANCELED,
}
