/*
 * Searches for a release group by artist and album; the result is nullable.
 */
package com.velreria.mediaserver.server

interface MusicBrainzClient {
    fun searchReleaseGroup(artist: String, album: String): MusicBrainzReleaseGroup?
}
