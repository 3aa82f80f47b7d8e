package com.velreria.mediaserver.server

/**
 * Orders snapshots newest first: b is compared before a, so a larger updatedAt sorts earlier.
 */
class ServerMagnetImportManagerListLambdaInlinedSortedByDescendingClosure3x1<T> : Comparator<MagnetImportJobSnapshot> {
    override fun compare(a: MagnetImportJobSnapshot, b: MagnetImportJobSnapshot): Int =
        compareValues(b.updatedAt, a.updatedAt)
}
