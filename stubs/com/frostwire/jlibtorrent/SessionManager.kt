// Stand-in for jlibtorrent's SessionManager, whose native build is not served for this platform.
// It hands the work on to bt-core, a BitTorrent client in pure Java: each magnet fetch and each
// download runs a bt-core runtime of its own, on the loopback address, with no DHT.
package com.frostwire.jlibtorrent

import bt.Bt
import bt.BtClientBuilder
import bt.data.file.FileSystemStorage
import bt.magnet.MagnetUriParser
import bt.module.PeerConnectionSelector
import bt.module.ServiceModule
import bt.net.InetPeer
import bt.net.Peer
import bt.net.SharedSelector
import bt.peer.PeerSource
import bt.peer.PeerSourceFactory
import bt.processor.ProcessingContext
import bt.processor.listener.ListenerSource
import bt.processor.listener.ProcessingEvent
import bt.runtime.BtClient
import bt.runtime.BtRuntime
import bt.runtime.Config
import bt.service.IRuntimeLifecycleBinder
import com.google.inject.Module
import com.google.inject.Provider
import com.google.inject.Singleton
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.channels.Selector
import java.time.Duration
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.LockSupport

class SessionManager {
    private val lock = Any()
    private val runtimes = mutableListOf<BtRuntime>()
    private val clients = mutableListOf<BtClient>()
    private val handles = mutableMapOf<String, TorrentHandle>()

    /**
     * Nothing to start: each fetch and download starts its own runtime.
     */
    fun start() = Unit

    fun stop() {
        synchronized(lock) {
            clients.forEach { runCatching { it.stop() } }
            runtimes.forEach { runCatching { it.shutdown() } }
            clients.clear()
            runtimes.clear()
            handles.clear()
        }
    }

    /**
     * Returns the whole torrent (the fetched info dictionary and the link's trackers), or null when
     * no peer gave the metadata within the time-out. bt-core connects to the link's x.pe peers once;
     * the runtime's peer source names them again each second, for a peer that was not ready yet.
     */
    fun fetchMagnet(uri: String, timeoutSeconds: Int, dir: File): ByteArray? {
        val magnet = MagnetUriParser.lenientParser().parse(uri)
        val peers = magnet.peerAddresses.map { InetPeer.build(it) }
        knownPeers[magnet.torrentId.toString()] = peers
        val fetched = CompletableFuture<ByteArray>()
        val runtime = loopbackRuntime(peers)
        var client: BtClient? = null
        try {
            client = MetadataOnlyClientBuilder(runtime)
                .storage(FileSystemStorage(dir.toPath()))
                .magnet(magnet)
                .afterTorrentFetched { fetched.complete(it.source.exchangedMetadata) }
                .build()
            client.startAsync()
            val info = runCatching { fetched.get(timeoutSeconds.toLong(), TimeUnit.SECONDS) }.getOrNull() ?: return null
            return wholeTorrent(info, magnet.trackerUrls)
        } finally {
            runCatching { client?.stop() }
            runtime.shutdown()
        }
    }

    fun download(torrentInfo: TorrentInfo, dir: File) {
        val torrent = checkNotNull(torrentInfo.torrent) { "Torrent metadata is invalid." }
        // Peers come only from an earlier fetchMagnet of the same info hash. Unlike jlibtorrent,
        // there is no DHT here, so a torrent not fetched here starts with no peers listed.
        val runtime = loopbackRuntime(knownPeers[torrentInfo.infoHash].orEmpty())
        synchronized(lock) { runtimes += runtime }
        val client = Bt.client(runtime)
            .storage(FileSystemStorage(dir.toPath()))
            .torrent { torrent }
            .stopWhenDownloaded()
            .build()
        val handle = TorrentHandle(torrent, client)
        synchronized(lock) { clients += client }
        handle.future = client.startAsync({ handle.update(it) }, 1000)
        synchronized(lock) { handles[torrentInfo.infoHash] = handle }
    }

    fun find(torrentInfo: TorrentInfo): TorrentHandle? = synchronized(lock) { handles[torrentInfo.infoHash] }

    /**
     * Ends the processing chain once the metadata is in, so nothing is downloaded.
     */
    private class MetadataOnlyClientBuilder(runtime: BtRuntime) : BtClientBuilder() {
        init {
            runtime(runtime)
        }

        override fun <C : ProcessingContext> collectStageListeners(listenerSource: ListenerSource<C>) {
            super.collectStageListeners(listenerSource)
            listenerSource.addListener(ProcessingEvent.TORRENT_FETCHED) { _, _ -> null }
        }
    }

    private companion object {
        /**
         * The peers of each magnet link by info hash: with no DHT, the download of the same torrent
         * learns its peers from here.
         */
        val knownPeers = ConcurrentHashMap<String, List<Peer>>()

        fun wholeTorrent(info: ByteArray, trackers: Collection<String>): ByteArray {
            val out = ByteArrayOutputStream()
            fun string(value: String) {
                val bytes = value.toByteArray()
                out.write("${bytes.size}:".toByteArray())
                out.write(bytes)
            }
            out.write('d'.code)
            trackers.firstOrNull()?.let { string("announce"); string(it) }
            if (trackers.isNotEmpty()) {
                string("announce-list")
                out.write('l'.code)
                trackers.forEach { out.write('l'.code); string(it); out.write('e'.code) }
                out.write('e'.code)
            }
            string("info")
            out.write(info)
            out.write('e'.code)
            return out.toByteArray()
        }
    }
}

/**
 * A runtime that accepts peers on the loopback address and a free port of its own, without
 * encryption, and that asks the given peers first. Its selector is a [PausingSelector].
 */
internal fun loopbackRuntime(peers: List<Peer>): BtRuntime {
    val config = Config().apply {
        acceptorAddress = InetAddress.getLoopbackAddress()
        acceptorPort = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        isMseDisabled = true
        peerDiscoveryInterval = Duration.ofSeconds(1)
        unreachablePeerBanDuration = Duration.ofSeconds(2)
    }
    val peerSource = object : PeerSource {
        override fun update(): Boolean = true

        override fun getPeers(): Collection<Peer> = peers.toMutableList()
    }
    return BtRuntime.builder(config)
        .disableStandardExtensions()
        .module(Module { binder ->
            ServiceModule.extend(binder).addPeerSourceFactory(PeerSourceFactory { peerSource })
            val lifecycle = binder.getProvider(IRuntimeLifecycleBinder::class.java)
            binder.bind(SharedSelector::class.java).annotatedWith(PeerConnectionSelector::class.java).toProvider(Provider {
                PausingSelector(Selector.open()).also { lifecycle.get().onShutdown("Shutdown selector") { runCatching { it.close() } } }
            }).`in`(Singleton::class.java)
        })
        .build()
}

/**
 * bt-core's receiving loop takes the selector's lock again as soon as a select returns nothing, and a
 * new connection registers only when that lock is free, so on a busy machine a connection could wait
 * for it past the handshake time-out. This selector pauses a millisecond after each empty select.
 */
private class PausingSelector(selector: Selector) : SharedSelector(selector) {
    override fun select(timeout: Long): Int = super.select(timeout).also { if (it == 0) LockSupport.parkNanos(1_000_000) }
}
