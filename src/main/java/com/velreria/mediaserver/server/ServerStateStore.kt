/*
 * Keeps one ServerState as JSON in a file, guarding every load and read-modify-write with one
 * lock; a missing or blank file is first rewritten with the default state.
 */
package com.velreria.mediaserver.server

import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class ServerStateStore(
    private val stateFile: Path,
    private val json: Json = jsonCodec(),
    ) {
    private val lock = Any()

    init {
        Files.createDirectories(stateFile.parent)
    }

    fun load(): ServerState = synchronized(lock) {
        loadUnlocked()
    }

    /**
     * Load, transform and save all hold the lock, so concurrent updates through this store cannot
     * lose each other's changes.
     */
    fun update(transform: (ServerState) -> ServerState): ServerState = synchronized(lock) {
        val current = loadUnlocked()
        val updated = transform(current)
        saveUnlocked(updated)
        updated
    }

    private fun loadUnlocked(): ServerState {
        if (!Files.exists(stateFile)) {
            val initial = ServerState()
            saveUnlocked(initial)
            return initial
        }

        val rawState = stateFile.readText()

        if (rawState.isBlank()) {
            val initial = ServerState()
            saveUnlocked(initial)
            return initial
        }

        // Non-blank content that fails to decode throws here; it is not reset to defaults.
        return json.decodeFromString(rawState)
    }

    private fun saveUnlocked(state: ServerState) {
        Files.createDirectories(stateFile.parent)

        stateFile.writeText(json.encodeToString(state))
    }
}
