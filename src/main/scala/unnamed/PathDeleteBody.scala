package unnamed

import io.circe.Encoder
import io.circe.generic.semiauto.deriveEncoder

/** Body of a successful delete of a path resource: {"deleted": true}. */
final case class PathDeleteBody(deleted: Boolean)

object PathDeleteBody:
  given Encoder[PathDeleteBody] = deriveEncoder
