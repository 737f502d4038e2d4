/*
 * Models one activity of an initiative step and gives it circe JSON codecs: a derived encoder and
 * a hand-written decoder that reads each field by name.
 */
package unnamed

import io.circe.{Decoder, Encoder}
import io.circe.derivation.{Configuration, ConfiguredEncoder}

case class InitiativeStepActivity(conversationActivityId: String,
                                  stepId: String,
                                  description: String,
                                  order: Int,
                                  phaseId: Option[String])

object InitiativeStepActivity {
  def create(conversationActivityId: String,
             stepId: String,
             description: String,
             order: Int,
             phaseId: Option[String]): InitiativeStepActivity =
    new InitiativeStepActivity(conversationActivityId, stepId, description, order, phaseId)

  lazy given Encoder[InitiativeStepActivity] =
    // Configuration.default leaves field names unchanged, so the encoded keys match the names the
    // decoder below reads.
    ConfiguredEncoder.derived[InitiativeStepActivity](using Configuration.default)

  lazy given Decoder[InitiativeStepActivity] = Decoder.instance { cursor =>
    for {
      conversationActivityId <- cursor.get[String]("conversationActivityId")
      stepId <- cursor.get[String]("stepId")
      description <- cursor.get[String]("description")
      order <- cursor.get[Int]("order")
      // An absent phaseId key yields None instead of a failure; every other field is required, and
      // the first missing or mistyped one ends decoding with that error.
      phaseId <- cursor.getOrElse[Option[String]]("phaseId")(None)
    } yield InitiativeStepActivity(conversationActivityId, stepId, description, order, phaseId)
  }
}
