/*
 * Serializable summary of a library scan: when it ran, per-category results and the item total.
 */
package com.velreria.mediaserver.server

import kotlinx.serialization.Serializable

@Serializable
data class ScanResult(
    val scannedAt: String,
    val categories: List<ScanCategoryResult>,
    val totalItems: Int
)
