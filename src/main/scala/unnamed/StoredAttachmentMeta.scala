/*
 * Immutable record of a stored attachment: its id, file name, media type, size in bytes and file
 * path.
 */
package unnamed

import java.nio.file.Path

final case class StoredAttachmentMeta(
    attachmentId: String,
    fileName: String,
    mediaType: String,
    sizeBytes: Long,
    filePath: Path
)
