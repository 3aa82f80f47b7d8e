// Stand-in for jlibtorrent's TorrentInfo, which is not served for this platform: it reads the
// torrent with bt-core and exposes only the members that the media server calls.
package com.frostwire.jlibtorrent

import bt.metainfo.MetadataService
import bt.metainfo.Torrent

class TorrentInfo(bytes: ByteArray) {
    internal val torrent: Torrent? = runCatching { MetadataService().fromByteArray(bytes) }.getOrNull()

    val isValid: Boolean
        get() = torrent != null

    fun name(): String = torrent?.name.orEmpty()

    fun totalSize(): Long = torrent?.size ?: 0L

    fun files(): FileStorage = FileStorage(torrent)

    internal val infoHash: String
        get() = torrent?.torrentId?.toString().orEmpty()
}

/**
 * filePath names where bt-core's file storage writes each file, relative to the download folder:
 * a single-file torrent's file sits in the folder itself, a folder torrent's under its name.
 */
class FileStorage internal constructor(private val torrent: Torrent?) {
    private val files = torrent?.files.orEmpty()

    fun numFiles(): Int = files.size

    /**
     * Always false here, unlike jlibtorrent, which reports padding files as true.
     */
    fun padFileAt(index: Int): Boolean = false

    fun filePath(index: Int): String {
        val path = files[index].pathElements.joinToString("/")
        return if (files.size == 1) path else "${torrent?.name}/$path"
    }

    fun fileSize(index: Int): Long = files[index].size
}
