// Stand-in for jlibtorrent's TorrentStatus: a snapshot of one bt-core download.
package com.frostwire.jlibtorrent

class TorrentStatus internal constructor(
    private val error: Throwable?,
    private val wanted: Long,
    private val wantedDone: Long,
    private val fraction: Float,
    private val rate: Int,
    private val peers: Int,
    private val currentState: State,
) {
    enum class State {
        UNKNOWN,
        CHECKING_FILES,
        CHECKING_RESUME_DATA,
        DOWNLOADING_METADATA,
        DOWNLOADING,
        FINISHED,
        SEEDING,
    }

    /**
     * False while seeding; jlibtorrent's stays true once wanted pieces are done.
     */
    val isFinished: Boolean
        get() = currentState == State.FINISHED

    val isSeeding: Boolean
        get() = currentState == State.SEEDING

    fun errorCode(): ErrorCode = ErrorCode(error)

    fun totalWanted(): Long = wanted

    fun totalWantedDone(): Long = wantedDone

    fun progress(): Float = fraction

    fun downloadRate(): Int = rate

    fun numPeers(): Int = peers

    fun state(): State = currentState
}

class ErrorCode internal constructor(private val error: Throwable?) {
    val isError: Boolean
        get() = error != null

    fun message(): String = error?.message ?: error?.javaClass?.simpleName.orEmpty()
}
