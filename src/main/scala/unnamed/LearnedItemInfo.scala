package unnamed

import io.circe.Encoder

/** Information about an item that has been learned into the knowledge base. */
case class LearnedItemInfo(
    name: String,
    description: String,
    knowledgeType: String
)

object LearnedItemInfo {
  /**
   * Found from this companion when LearningNotification's derived encoder encodes its items list.
   */
  given Encoder[LearnedItemInfo] = Encoder.AsObject.derived[LearnedItemInfo]
}
