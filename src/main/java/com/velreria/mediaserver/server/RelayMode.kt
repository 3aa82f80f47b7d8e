/*
 * Serializable relay mode whose JSON values are "direct", "auto" and "relay" rather than the
 * Kotlin constant names.
 */
package com.velreria.mediaserver.server

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class RelayMode {
    @SerialName("direct")
    DIRECT_ONLY,

    @SerialName("auto")
    AUTO,

    @SerialName("relay")
    RELAY_PREFERRED
}
