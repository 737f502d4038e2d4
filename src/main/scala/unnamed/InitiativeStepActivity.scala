package unnamed

/**
 * phaseId is the only optional field, and order may be any Int.
 */
case class InitiativeStepActivity(conversationActivityId: String,
                                  stepId: String,
                                  description: String,
                                  order: Int,
                                  phaseId: Option[String])
