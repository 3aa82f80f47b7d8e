/*
 * Pairs a single library category with a list of library categories.
 */
package com.velreria.mediaserver.server

internal data class CategoryResolution(
    val category: LibraryCategory,
    val categories: List<LibraryCategory>,
)
