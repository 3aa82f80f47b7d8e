/*
 * Serializable snapshot of persisted server data; every field defaults, so ServerState() alone
 * forms a complete initial state.
 */
package com.velreria.mediaserver.server

import kotlinx.serialization.Serializable

@Serializable
data class ServerState(
    val setup: SetupState? = null,
    val pairing: PairingSettings = PairingSettings(),
    val categories: List<LibraryCategory> = defaultBaseCategories(),
    val lastScan: ScanResult? = null,
    val sessions: List<SessionRecord> = emptyList(),
)
