/*
 * Models one piece of message content as plain text, an inline image URI, or an image file
 * reference, and encodes each as a JSON object whose "type" field names which of the three it is.
 */
package unnamed
import io.circe.Encoder
import io.circe.Json

enum ContentPart:
  case TextPart(text: String)
  case ImagePart(dataUri: String)
  case ImageFilePart(path: String, mediaType: String)

object ContentPart:
  given Encoder[ContentPart] = Encoder.instance {
    case ContentPart.TextPart(text) =>
      Json.obj(
        "type" -> Json.fromString("text"),
        "text" -> Json.fromString(text)
      )
    // The URI sits inside a nested "image_url" object, not at the top level like the text and file
    // fields.
    case ContentPart.ImagePart(dataUri) =>
      Json.obj(
        "type" -> Json.fromString("image_url"),
        "image_url" -> Json.obj(
          "url" -> Json.fromString(dataUri)
        )
      )
    case ContentPart.ImageFilePart(path, mediaType) =>
      Json.obj(
        "type" -> Json.fromString("image_file"),
        "path" -> Json.fromString(path),
        "mediaType" -> Json.fromString(mediaType)
      )
  }
