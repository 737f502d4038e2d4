package unnamed

import scala.concurrent.Promise

/**
 * Carries an activity's outcome and context plus the promise for its result.
 */
final case class LearningTask(
    activity: Activity,
    outcome: ActivityOutcome,
    context: ReasoningContext,
    promise: Promise[LearningResult]
)
