/*
 * Snapshot of one model download's state, with optional percent, byte counts and error flag. The
 * companion gives a factory whose defaulted options let callers pass only what they know, plus a
 * circe JSON encoder.
 */
package unnamed

import io.circe.Encoder
import io.circe.derivation.{ Configuration, ConfiguredEncoder }

case class ModelDownloadProgress(
    modelName:       String,
    status:          String,
    percentComplete: Option[Int],
    completedBytes:  Option[Long],
    totalBytes:      Option[Long],
    error:           Option[Boolean]
)

object ModelDownloadProgress {

  def create(
    modelName:       String,
    status:          String,
    percentComplete: Option[Int]     = None,
    completedBytes:  Option[Long]    = None,
    totalBytes:      Option[Long]    = None,
    error:           Option[Boolean] = None
  ): ModelDownloadProgress = ModelDownloadProgress(
    modelName       = modelName,
    status          = status,
    percentComplete = percentComplete,
    completedBytes  = completedBytes,
    totalBytes      = totalBytes,
    error           = error
  )

  /**
   * Default configuration keeps the declared field names as JSON keys.
   */
  given Encoder[ModelDownloadProgress] = ConfiguredEncoder
    .derived[ModelDownloadProgress](using Configuration.default)
}
