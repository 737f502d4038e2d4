/*
 * Describes what an activity is asked to do: a tool name, optional JSON arguments and raw text,
 * and file attachments. The encoder is derived, but the decoder is hand-written so that a missing
 * attachments field still decodes.
 */
package unnamed

import io.circe.*

case class ActivityInput(
  tool: String,
  arguments: Option[Json],
  rawText: Option[String],
  attachments: List[FileAttachment])

object ActivityInput:
  def apply(
    tool: String,
    arguments: Option[io.circe.Json],
    rawText: Option[String],
    attachments: List[FileAttachment] = List.empty
  ): ActivityInput =
    new ActivityInput(tool, arguments, rawText, attachments)

  given encoder: io.circe.Encoder[ActivityInput] =
    // element encoder picked up by the derived "attachments" field
    given io.circe.Encoder[FileAttachment] = FileAttachment.encoder
    // Passing circe's default Configuration explicitly keeps field names as they are declared.
    io.circe.derivation.ConfiguredEncoder.derived[ActivityInput](using io.circe.derivation.Configuration.default)

  given decoder: io.circe.Decoder[ActivityInput] =
    io.circe.Decoder.instance { cursor =>
      // The for-comprehension stops at the first field that fails, so only that one error is
      // returned.
      for
        tool <- cursor.get[String]("tool")
        arguments <- cursor.get[Option[io.circe.Json]]("arguments")
        rawText <- cursor.get[Option[String]]("rawText")
        // A missing or null attachments field becomes an empty list, so {"tool":"x"} decodes with
        // no arguments, no rawText and no attachments; a malformed list still fails.
        attachments <- cursor.getOrElse[List[FileAttachment]]("attachments")(List.empty)(io.circe.Decoder.decodeList(FileAttachment.decoder))
      yield
        ActivityInput(
          tool = tool,
          arguments = arguments,
          rawText = rawText,
          attachments = attachments
        )
    }
