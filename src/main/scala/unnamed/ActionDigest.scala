/*
 * Models one action's stored output envelope and decodes it from JSON with circe. The decoder
 * requires the six core fields and fails on the first one that is missing or mistyped, then builds
 * the value through create. Only attachmentSummary is optional, and it falls back to an empty
 * string.
 */
package unnamed

import io.circe.Decoder

/**
 * Summary of one action's stored output envelope: where the file lies, its size, and short
 * previews of stdout and stderr, plus a summary of the attachments it produced.
 */
final case class ActionDigest(
  resultIndex: Int,
  instrument: String,
  filePath: String,
  sizeBytes: Long,
  stdoutPreview: String,
  stderrPreview: String,
  attachmentSummary: String = ""
)

object ActionDigest:

  def create(
    resultIndex: Int,
    instrument: String,
    filePath: String,
    sizeBytes: Long,
    stdoutPreview: String,
    stderrPreview: String,
    attachmentSummary: String
  ): ActionDigest =
    ActionDigest(
      resultIndex,
      instrument,
      filePath,
      sizeBytes,
      stdoutPreview,
      stderrPreview,
      attachmentSummary
    )

  private def defaultAttachmentSummary: String = ""

  /**
   * attachmentSummary is read outside the for-comprehension, so if it is missing or not a string
   * the decode still succeeds, using the default instead of failing.
   */
  given Decoder[ActionDigest] = Decoder.instance { cursor =>
    for
      resultIndex <- cursor.get[Int]("resultIndex")
      instrument <- cursor.get[String]("instrument")
      filePath <- cursor.get[String]("filePath")
      sizeBytes <- cursor.get[Long]("sizeBytes")
      stdoutPreview <- cursor.get[String]("stdoutPreview")
      stderrPreview <- cursor.get[String]("stderrPreview")
    yield create(
      resultIndex = resultIndex,
      instrument = instrument,
      filePath = filePath,
      sizeBytes = sizeBytes,
      stdoutPreview = stdoutPreview,
      stderrPreview = stderrPreview,
      attachmentSummary = cursor.get[String]("attachmentSummary").toOption.getOrElse(
        defaultAttachmentSummary
      )
    )
  }
end ActionDigest
