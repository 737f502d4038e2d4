package unnamed

import com.typesafe.scalalogging.LazyLogging
import io.circe.Json

import java.nio.file.{Files, Path}
import ContentPart.*

/** Encodes [[ContentPart]] values to JSON representations.
  *
  * The JSON format is:
  * {{{
  * { "type": "text", "text": "..." }
  * { "type": "image_url", "image_url": { "url": "data:image/png;base64,..." } }
  * }}}
  *
  * [[ImageFilePart]] is serialized as an `image_url` with a `data:` URI read
  * from the local filesystem. If the file cannot be read, it falls back to a
  * text placeholder.
  */
object ContentEncoder extends LazyLogging:

  /** Convert a [[ContentPart]] to its JSON wire representation.
    *
    * - [[TextPart]] → `{ type: "text", text: "..." }`
    * - [[ImagePart]] → `{ type: "image_url", image_url: { url: "data:..." } }`
    * - [[ImageFilePart]] → reads the file, base64-encodes it, and produces
    *   an `image_url` with a `data:` URI.  Falls back to a text note if the
    *   file cannot be read.
    */
  def toJson(part: ContentPart): Json = part match
    case TextPart(text) =>
      Json.obj(
        "type" -> Json.fromString("text"),
        "text" -> Json.fromString(text)
      )
    case ImagePart(dataUri) =>
      Json.obj(
        "type" -> Json.fromString("image_url"),
        "image_url" -> Json.obj(
          "url" -> Json.fromString(dataUri)
        )
      )
    case ImageFilePart(path, mediaType) =>
      readDataUri(path, mediaType) match
        case Some(dataUri) =>
          Json.obj(
            "type" -> Json.fromString("image_url"),
            "image_url" -> Json.obj(
              "url" -> Json.fromString(dataUri)
            )
          )
        // This branch is reached on any read failure, such as a permission error or an invalid
        // path, not only a missing file.
        case None =>
          // Fallback: include the path as a text note
          Json.obj(
            "type" -> Json.fromString("text"),
            "text" -> Json.fromString(s"[Image file not found: $path]")
          )

  /** Extract the raw base64 data from a [[ContentPart]], if it represents an image.
    *
    * For [[ImagePart]], this strips everything up to the first comma (the
    * `data:<mediaType>;base64,` prefix) from the dataUri.  For [[ImageFilePart]],
    * it reads the file and base64-encodes the content.  Returns `None` for
    * [[TextPart]] or if a file cannot be read.
    */
  def extractBase64(part: ContentPart): Option[String] = part match
    case TextPart(_) => None
    case ImagePart(dataUri) =>
      // Strip the "data:<mediaType>;base64," prefix
      val commaIdx = dataUri.indexOf(",")
      // Base64 has no commas, so the first comma ends the prefix: "data:image/png;base64,QUJD"
      // gives "QUJD". A trailing comma gives Some("").
      if commaIdx >= 0 then Some(dataUri.substring(commaIdx + 1))
      else Some(dataUri) // assume raw base64 if no prefix
    // The media type is ignored here, and the file is read again on every call, with nothing
    // cached between calls.
    case ImageFilePart(path, _) =>
      try
        // Path.of's InvalidPathException and I/O errors are both caught below. The whole file is
        // read into memory, and Errors such as OutOfMemoryError still propagate.
        val bytes = Files.readAllBytes(Path.of(path))
        Some(java.util.Base64.getEncoder.encodeToString(bytes))
      catch
        case e: Exception =>
          logger.debug(s"Failed to read image file $path: ${e.getMessage}")
          None

  /** Read a file at `path` and construct a `data:<mediaType>;base64,...` URI.
    * Returns `None` if the file cannot be read.
    */
  private def readDataUri(path: String, mediaType: String): Option[String] =
    try
      val bytes = Files.readAllBytes(Path.of(path))
      val b64 = java.util.Base64.getEncoder.encodeToString(bytes)
      // mediaType is inserted into the URI as given, without validation.
      Some(s"data:$mediaType;base64,$b64")
    catch
      case e: Exception =>
        logger.debug(s"Failed to read file for data-URI $path: ${e.getMessage}")
        None

end ContentEncoder
