package unnamed

import io.circe._

object PullProgressCompanion {
  def create(status: String, digest: Option[String] = None, total: Option[Long] = None, completed: Option[Long] = None): PullProgress = PullProgress(status, digest, total, completed)

  given Decoder[PullProgress] = Decoder.instance { cursor =>
    for {
      status <- cursor.get[String]("status")
      // A missing or null digest, total or completed decodes as None, but a missing status fails
      // the whole decode.
      digest <- cursor.get[Option[String]]("digest")
      total <- cursor.get[Option[Long]]("total")
      completed <- cursor.get[Option[Long]]("completed")
    } yield {
      create(status, digest, total, completed)
    }
  }
}
