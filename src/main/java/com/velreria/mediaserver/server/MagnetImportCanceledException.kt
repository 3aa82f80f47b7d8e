/*
 * An IllegalStateException with a fixed message, signalling a canceled magnet import.
 */
package com.velreria.mediaserver.server

internal class MagnetImportCanceledException : IllegalStateException("Magnet import canceled")
