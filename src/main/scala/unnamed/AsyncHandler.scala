package unnamed

import scala.concurrent.{ExecutionContext, Future}

trait AsyncHandler:
  /**
   * Curried: activity first, then options and context; completes with a LearningOutcome.
   */
  def handleAsync(activity: Activity)(options: ExtractionOptions, context: ReasoningContext)(implicit ec: ExecutionContext): Future[LearningOutcome]
