/*
 * Upload folder choices, serialized as snake_case names: use an existing folder, create one, or
 * create a subfolder.
 */
package com.velreria.mediaserver.server

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class FolderMode {
    @SerialName("existing_folder")
    EXISTING_FOLDER,

    @SerialName("new_folder")
    NEW_FOLDER,

    @SerialName("new_subfolder")
    NEW_SUBFOLDER,
}
