// Stand-in for jlibtorrent's TorrentHandle: one bt-core download, with the state that its
// progress listener last reported.
package com.frostwire.jlibtorrent

import bt.metainfo.Torrent
import bt.runtime.BtClient
import bt.torrent.TorrentSessionState
import java.util.concurrent.CompletableFuture

class TorrentHandle internal constructor(
    private val torrent: Torrent,
    private val client: BtClient,
) {
    internal var future: CompletableFuture<*> = CompletableFuture<Any>()

    @Volatile
    private var latest: TorrentSessionState? = null

    @Volatile
    private var bytesPerSecond = 0

    @Volatile
    private var paused = false

    /**
     * In this stub a pause makes the handle invalid, unlike jlibtorrent, where isValid stays true
     * after a pause and turns false only once the torrent is removed.
     */
    val isValid: Boolean
        get() = !paused

    /**
     * Called once a second by the download, so the change in downloaded bytes is the rate.
     */
    internal fun update(state: TorrentSessionState) {
        bytesPerSecond = (state.downloaded - (latest?.downloaded ?: 0L)).coerceAtLeast(0L).toInt()
        latest = state
    }

    fun status(force: Boolean): TorrentStatus {
        val state = latest
        val error = if (future.isCompletedExceptionally) runCatching { future.join() }.exceptionOrNull()?.let { it.cause ?: it } else null
        val finished = future.isDone && error == null
        val left = state?.left?.takeIf { it != TorrentSessionState.UNKNOWN }
        val done = if (finished) torrent.size else left?.let { torrent.size - it } ?: 0L
        return TorrentStatus(
            error = error,
            wanted = torrent.size,
            wantedDone = done,
            fraction = when {
                finished -> 1f
                state == null || state.piecesTotal <= 0 -> 0f
                else -> state.piecesComplete.toFloat() / state.piecesTotal
            },
            rate = bytesPerSecond,
            peers = state?.connectedPeers?.size ?: 0,
            currentState = when {
                finished -> TorrentStatus.State.FINISHED
                state == null -> TorrentStatus.State.CHECKING_FILES
                else -> TorrentStatus.State.DOWNLOADING
            },
        )
    }

    fun pause() {
        paused = true
        client.stop()
    }
}
