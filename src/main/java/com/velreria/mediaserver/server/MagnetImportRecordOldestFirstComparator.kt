/*
 * Orders import job records by their updatedAt value, oldest first.
 */
package com.velreria.mediaserver.server

internal class MagnetImportRecordOldestFirstComparator : Comparator<MagnetImportJobRecord> {
    override fun compare(a: MagnetImportJobRecord, b: MagnetImportJobRecord): Int =
        compareValues(a.updatedAt, b.updatedAt)
}
