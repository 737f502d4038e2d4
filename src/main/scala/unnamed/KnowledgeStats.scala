/*
 * Holds three active counts and defines only an encoder, so it is written as JSON but never read.
 */
package unnamed

import io.circe.Encoder

final case class KnowledgeStats(activeSkills: Int, activeAntipatterns: Int, activeEntities: Int)

object KnowledgeStats {
  given Encoder[KnowledgeStats] = Encoder.AsObject.derived
}
