// A seeder for trying magnet imports by hand (not part of the server): it makes a torrent of a file
// or folder with bt-core, seeds it on 127.0.0.1 and prints its magnet link, which names that peer.
package standins

import bt.Bt
import bt.data.file.FileSystemStorage
import bt.metainfo.MetadataService
import bt.runtime.BtClient
import bt.runtime.BtRuntime
import bt.torrent.maker.TorrentBuilder
import com.frostwire.jlibtorrent.loopbackRuntime
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

class TorrentSeeder(path: Path) : AutoCloseable {
    private val runtime: BtRuntime = loopbackRuntime(emptyList())
    private val client: BtClient
    val magnetLink: String

    init {
        // A folder torrent is named after the folder, a single-file torrent after the file; both
        // are stored in the parent folder. bt-core makes a single-file torrent of a folder that
        // holds one file, so that file is seeded as itself.
        val given = path.toAbsolutePath().normalize()
        val source = if (Files.isDirectory(given)) {
            Files.walk(given).use { paths -> paths.filter(Files::isRegularFile).toList() }.singleOrNull() ?: given
        } else {
            given
        }
        val torrent = MetadataService().fromByteArray(TorrentBuilder().rootPath(if (Files.isDirectory(source)) source else source.parent).addFile(source).build())
        client = Bt.client(runtime).storage(FileSystemStorage(source.parent)).torrent { torrent }.build()
        client.startAsync()
        val name = URLEncoder.encode(torrent.name, StandardCharsets.UTF_8)
        magnetLink = "magnet:?xt=urn:btih:${torrent.torrentId}&dn=$name&x.pe=127.0.0.1:${runtime.config.acceptorPort}"
    }

    override fun close() {
        runCatching { client.stop() }
        runtime.shutdown()
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val path = Paths.get(args.singleOrNull() ?: error("Usage: TorrentSeeder <file or folder>"))
            println(TorrentSeeder(path).magnetLink)
            Thread.currentThread().join()
        }
    }
}
