/*
 * Orders job snapshots by updatedAt in reverse, so the newest come first.
 */
package com.velreria.mediaserver.server

internal class MagnetImportSnapshotNewestFirstComparator : Comparator<MagnetImportJobSnapshot> {
    override fun compare(a: MagnetImportJobSnapshot, b: MagnetImportJobSnapshot): Int =
        compareValues(b.updatedAt, a.updatedAt)
}
