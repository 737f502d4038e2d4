package unnamed

/** Context carried between explore loops describing the previous loop's outcome.
  *
  * @param loopNumber Which loop this recap describes
  * @param summary What happened and where things stand
  * @param thinking The LLM's plan/reasoning for this loop
  * @param discarded Actions from this loop's plan that were not executed
  */
final case class LoopRecap(
  loopNumber: Int,
  summary: String,
  thinking: Option[String],
  discarded: List[PlannedAction]
)
