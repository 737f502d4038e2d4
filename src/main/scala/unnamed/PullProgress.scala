/*
 * Holds one progress update from a model pull, decoded from JSON by the companion's Decoder, and
 * derives a whole percentage and GiB sizes from the optional byte counts.
 */
package unnamed

import io.circe._

case class PullProgress(
  status: String,
  digest: Option[String],
  total: Option[Long],
  completed: Option[Long]
):
  /**
   * None unless total is positive and completed is present; for example, completed 512 with total
   * 2048 gives 25, and fractions are truncated by toInt.
   */
  def percentComplete: Option[Int] =
    for
      t <- total if t > 0
      c <- completed
    yield ((c.toDouble / t.toDouble) * 100).toInt

  def completedGiB: Option[Double] =
    completed.map(_ / (1024.0 * 1024.0 * 1024.0))

  def totalGiB: Option[Double] =
    total.map(_ / (1024.0 * 1024.0 * 1024.0))

object PullProgress {
  def create(status: String, digest: Option[String] = None, total: Option[Long] = None, completed: Option[Long] = None): PullProgress = PullProgress(status, digest, total, completed)

  given Decoder[PullProgress] = Decoder.instance { cursor =>
    for {
      status <- cursor.get[String]("status")
      // Decoding as Option makes a missing or null field None instead of a decoding failure.
      digest <- cursor.get[Option[String]]("digest")
      total <- cursor.get[Option[Long]]("total")
      completed <- cursor.get[Option[Long]]("completed")
    } yield {
      create(status, digest, total, completed)
    }
  }
}
