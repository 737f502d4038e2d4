package unnamed

import scala.concurrent.{ExecutionContext, Future}

trait AsyncHandler:
  /**
   * Analyzes a finished activity with its outcome and reasoning context; completes with the
   * learnings extracted from it.
   */
  def handleAsync(activity: Activity, outcome: ActivityOutcome, context: ReasoningContext)(implicit ec: ExecutionContext): Future[AnalyzedLearnings]
