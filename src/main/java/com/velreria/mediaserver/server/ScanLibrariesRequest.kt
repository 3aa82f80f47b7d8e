/*
 * Serializable scan request; when decoded input omits force, the default false is used.
 */
package com.velreria.mediaserver.server

import kotlinx.serialization.Serializable

@Serializable
data class ScanLibrariesRequest(
    val force: Boolean = false,
)
