/*
 * Upload target choice, serialized as "new" or "existing" instead of the constant names.
 */
package com.velreria.mediaserver.server

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class UploadTargetMode {
    @SerialName("new") NEW,
    @SerialName("existing") EXISTING,
}
