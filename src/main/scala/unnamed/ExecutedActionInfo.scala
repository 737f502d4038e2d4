/*
 * Holds the record of one executed action and its circe JSON codecs. Encoding is derived with the
 * default configuration. Decoding is written by hand: it chains field reads so that the first
 * failure stops the decode, then fills in the five file-related fields through fileFields. Those
 * fields come from the top level, or from a nested "digest" object when none of them is at the top
 * level.
 */
package unnamed

import io.circe.{Decoder, Encoder, HCursor, Json}
import io.circe.derivation.{Configuration, ConfiguredEncoder}

/**
 * The private fields cannot be read from outside, but the derived encoder still writes them,
 * because derivation covers every constructor parameter.
 */
case class ExecutedActionInfo(
    instrument: String,
    status: String,
    success: Boolean,
    private val filePath: Option[String],
    stdoutPreview: Option[String],
    private val stderrPreview: Option[String],
    sizeBytes: Option[Long],
    error: Option[String],
    rationale: Option[String],
    private val loopNumber: Option[Int],
    params: Option[io.circe.Json],
    durationMs: Option[Long],
    attachmentSummary: Option[String]
)

object ExecutedActionInfo:
  /**
   * This encoder writes the file fields at the top level and never writes a "digest" key, so
   * encoded output decodes back through the top-level path.
   */
  given Encoder[ExecutedActionInfo] = ConfiguredEncoder.derived[ExecutedActionInfo](using Configuration.default)

  given Decoder[ExecutedActionInfo] =
    Decoder.instance { cursor =>
      cursor.get[String]("instrument").flatMap { instrument =>
        cursor.get[String]("status").flatMap { status =>
          cursor.get[Boolean]("success").flatMap { success =>
            cursor.get[Option[String]]("error").flatMap { error =>
              cursor.get[Option[String]]("rationale").flatMap { rationale =>
                // The keys from here on may be missing or null and then default to None.
                cursor.getOrElse[Option[Int]]("loopNumber")(None).flatMap { loopNumber =>
                  cursor.getOrElse[Option[Json]]("params")(None).flatMap { params =>
                    cursor.getOrElse[Option[Long]]("durationMs")(None).map { durationMs =>
                      val (filePath, stdoutPreview, stderrPreview, sizeBytes, attachmentSummary) =
                        fileFields(cursor)

                      ExecutedActionInfo(
                        instrument = instrument,
                        status = status,
                        success = success,
                        filePath = filePath,
                        stdoutPreview = stdoutPreview,
                        stderrPreview = stderrPreview,
                        sizeBytes = sizeBytes,
                        error = error,
                        rationale = rationale,
                        loopNumber = loopNumber,
                        params = params,
                        durationMs = durationMs,
                        attachmentSummary = attachmentSummary
                      )
                    }
                  }
                }
              }
            }
          }
        }
      }
    }

  // When none of the file fields are present at top level, they are taken from a nested "digest" object instead.
  private def fileFields(
      cursor: HCursor
  ): (Option[String], Option[String], Option[String], Option[Long], Option[String]) =
    // toOption.flatten turns a missing key and a wrong-typed value alike into None, so fileFields
    // never fails. For example, "sizeBytes": "12" is dropped and yields None.
    val filePath0 = cursor.get[Option[String]]("filePath").toOption.flatten
    val stdout0 = cursor.get[Option[String]]("stdoutPreview").toOption.flatten
    val stderr0 = cursor.get[Option[String]]("stderrPreview").toOption.flatten
    val size0 = cursor.get[Option[Long]]("sizeBytes").toOption.flatten
    val summary0 = cursor.get[Option[String]]("attachmentSummary").toOption.flatten

    // attachmentSummary is part of this check, so a top-level summary alone skips the
    // digest fallback and is kept.
    if filePath0.isEmpty && stdout0.isEmpty && stderr0.isEmpty && size0.isEmpty && summary0.isEmpty then
      // A digest that fails to decode is also treated as absent.
      val bundledDigest = cursor.get[Option[ActionDigest]]("digest").toOption.flatten
      bundledDigest match
        // The first four values are wrapped in Some without any check, but an empty
        // attachmentSummary becomes None.
        case Some(digest) =>
          (
            Some(digest.filePath),
            Some(digest.stdoutPreview),
            Some(digest.stderrPreview),
            Some(digest.sizeBytes),
            if digest.attachmentSummary.nonEmpty then Some(digest.attachmentSummary) else None
          )
        // With neither top-level file fields nor a usable digest, all five values stay None.
        case None =>
          (None, None, None, None, None)
    else (filePath0, stdout0, stderr0, size0, summary0)
