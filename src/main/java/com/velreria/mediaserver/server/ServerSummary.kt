/*
 * Groups setup, pairing, categories, provider statuses and the last scan into one serializable
 * snapshot.
 */
package com.velreria.mediaserver.server

import kotlinx.serialization.Serializable

/**
 * Only setup and lastScan may be null; decoding requires the other fields.
 */
@Serializable
data class ServerSummary(
    val setup: SetupState?,
    val pairing: PairingInfo,
    val categories: List<LibraryCategory>,
    val providerStatuses: List<ProviderStatus>,
    val lastScan: ScanResult?,
)
