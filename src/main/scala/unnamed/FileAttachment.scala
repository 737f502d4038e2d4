package unnamed

import io.circe.*

import io.circe.Json

/**
 * Only the last four fields are Options and may be absent.
 */
final case class FileAttachment(
  id: String,
  fileName: String,
  mediaType: String,
  sizeBytes: Long,
  sourcePath: Option[String],
  base64Data: Option[String],
  metadata: Option[Json],
  url: Option[String])

/** Codec factory for FileAttachment providing default values
  */
object FileAttachment:
  /** Default encoder for FileAttachment
    */
  given encoder: Encoder[FileAttachment] = io.circe.derivation.ConfiguredEncoder
    .derived[FileAttachment](using
      io.circe.derivation.Configuration.default
    )

  /** Custom decoder with default values
    */
  given decoder: Decoder[FileAttachment] = Decoder.instance { cursor =>
    // Fields decode in this order and the first failure stops decoding. id, fileName and mediaType
    // are required, and a value of the wrong type fails even for optional fields.
    for
      id <- cursor.get[String]("id")
      fileName <- cursor.get[String]("fileName")
      mediaType <- cursor.get[String]("mediaType")
      // A missing or null sizeBytes becomes 0, so 0 does not prove the file is empty.
      sizeBytes <- cursor.getOrElse[Long]("sizeBytes")(0L)
      sourcePath <- cursor.get[Option[String]]("sourcePath")
      base64Data <- cursor.getOrElse[Option[String]]("base64Data")(None)
      metadata <- cursor.getOrElse[Option[Json]]("metadata")(None)
      url <- cursor.getOrElse[Option[String]]("url")(None)
    yield create(
      id,
      fileName,
      mediaType,
      sizeBytes,
      sourcePath,
      base64Data,
      metadata,
      url
    )
  }

  /** Create a FileAttachment with optional parameters
    */
  def create(
      id: String,
      fileName: String,
      mediaType: String,
      sizeBytes: Long,
      sourcePath: Option[String],
      base64Data: Option[String] = None,
      metadata: Option[Json] = None,
      url: Option[String] = None
  ): FileAttachment =
    FileAttachment(
      id,
      fileName,
      mediaType,
      sizeBytes,
      sourcePath,
      base64Data,
      metadata,
      url
    )

  /** Default values for optional fields
    */
  def defaultBase64Data: Option[String] = None
  def defaultMetadata: Option[Json] = None
  def defaultUrl: Option[String] = None

  /** Check for MIME type categories.
    * @param mediaType
    *   The MIME type to check
    * @return
    *   true if this is an image type
    */
  def isImageType(mediaType: String): Boolean =
    // The prefix match is case-sensitive: "image/png" passes, "Image/PNG" does not.
    mediaType.startsWith("image/")

  /** Check if this is a text type.
    * @param mediaType
    *   The MIME type to check
    * @return
    *   true if this is a text type
    */
  def isTextType(mediaType: String): Boolean =
    // The JSON check is an exact match: "text/plain; charset=utf-8" passes but "application/json;
    // charset=utf-8" does not.
    mediaType.startsWith("text/") || mediaType == "application/json"
