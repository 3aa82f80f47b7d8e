package com.velreria.mediaserver.server

/**
 * Exhaustive when, so a new trigger value fails compilation here until labelled.
 */
internal fun LibraryScanTrigger.displayLabel(): String =
    when (this) {
        LibraryScanTrigger.MANUAL -> "Manual"
        LibraryScanTrigger.PERIODIC -> "Periodic"
        LibraryScanTrigger.WATCH -> "Watch"
    }

/**
 * Lowercase form for serialized output; displayLabel gives the capitalized form for display.
 */
internal fun LibraryScanTrigger.serializedName(): String =
    when (this) {
        LibraryScanTrigger.MANUAL -> "manual"
        LibraryScanTrigger.PERIODIC -> "periodic"
        LibraryScanTrigger.WATCH -> "watch"
    }
