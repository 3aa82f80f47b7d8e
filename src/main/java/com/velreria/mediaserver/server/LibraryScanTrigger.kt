/*
 * What started a library scan: a manual request, the periodic schedule or a folder watch event.
 */
package com.velreria.mediaserver.server

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Wire names match serializedName().
 */
@Serializable
enum class LibraryScanTrigger {
    @SerialName("manual")
    MANUAL,

    @SerialName("periodic")
    PERIODIC,

    @SerialName("watch")
    WATCH,
}
