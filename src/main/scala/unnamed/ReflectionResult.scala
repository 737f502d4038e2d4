package unnamed

import io.circe.Decoder
import io.circe.DecodingFailure

/** Decision of one reflection step: either a next plan to continue
 *  with, a final response to answer with, or both. */
case class ReflectionResult(
  nextPlan: Option[ActionPlan],
  finalResponse: Option[String],
  parseIndecision: Boolean = false,
  truncated: Boolean = false,
  finishReason: Option[String] = None,
)
 
object ReflectionResult {

  /** A result carrying neither a plan nor a final response. */
  private val empty: ReflectionResult = ReflectionResult(
    nextPlan        = None,
    finalResponse   = None,
    parseIndecision = false,
    truncated       = false,
    finishReason    = None
  )

  /** Lenient circe decoder: a payload is a valid ReflectionResult if it
   *  carries `nextPlan`, `finalResponse` or both. A missing or
   *  undecodable field counts as absent; a payload with neither fails. */
  given Decoder[ReflectionResult] = Decoder.instance { cursor =>
    // Because the error is swallowed, a malformed nextPlan next to a valid finalResponse still
    // decodes, with the plan dropped.
    val plan  = cursor.get[Option[ActionPlan]]("nextPlan").getOrElse(None)
    // The trailing underscore is needed because final is a reserved word in Scala.
    val final_ = cursor.get[Option[String]]("finalResponse").getOrElse(None)

    (plan, final_) match {
      case (None, None) =>
        Left(DecodingFailure(
          "ReflectionResult has neither nextPlan nor finalResponse - not a usable decision",
          cursor.history
        ))
      case _ =>
        // Decoding never sets the indecision, truncation or finish-reason fields, so callers must
        // copy those in afterwards.
        Right(ReflectionResult(
          nextPlan        = plan,
          finalResponse   = final_,
          parseIndecision = false,
          truncated       = false,
          finishReason    = None
        ))
    }
  }

  /**
   * Unlike the constructor, every field must be passed here; no defaults apply.
   */
  def create(nextPlan: Option[ActionPlan], finalResponse: Option[String], parseIndecision: Boolean, truncated: Boolean, finishReason: Option[String]): ReflectionResult = ReflectionResult(nextPlan, finalResponse, parseIndecision, truncated, finishReason)
}
