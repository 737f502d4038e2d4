package unnamed

import io.circe.{Decoder, Encoder}

/**
 * A file an action attached to its output, stored under the conversation's attachments
 * directory as fileName.
 */
final case class AttachmentRef(id: String, mediaType: String, fileName: String, sizeBytes: Long)

object AttachmentRef:
  given Encoder[AttachmentRef] = Encoder.AsObject.derived
  given Decoder[AttachmentRef] = Decoder.derived
