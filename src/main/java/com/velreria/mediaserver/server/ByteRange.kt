/*
 * Holds a byte span whose end offset is inclusive, not exclusive.
 */
package com.velreria.mediaserver.server

internal data class ByteRange(
    val start: Long,
    val endInclusive: Long,
)
