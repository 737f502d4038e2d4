package unnamed

import scala.concurrent.Promise

/**
 * The promise carries the LearningResult back to its waiter; a Promise completes only once.
 */
case class LearningTask(
    activity: Activity,
    outcome: ActivityOutcome,
    context: ReasoningContext,
    promise: Promise[LearningResult]
)
