/*
 * Serializable health-check response whose status defaults to "ok".
 */
package com.velreria.mediaserver.server

import kotlinx.serialization.Serializable

@Serializable
internal data class HealthResponse(
    val status: String = "ok"
)
