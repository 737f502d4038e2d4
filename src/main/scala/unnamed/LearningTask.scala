package unnamed

import scala.concurrent.Promise

/**
 * Carries an activity's outcome and context plus the promise for its result.
 * The promise carries the LearningResult back to its waiter; a Promise completes only once.
 */
final case class LearningTask(
    activity: Activity,
    outcome: ActivityOutcome,
    context: ReasoningContext,
    promise: Promise[LearningResult]
)
