package unnamed

/** Pure functions for computing priority backoff levels.
  *
  * All `interval` values must be in the same time unit as `waited`.
  */
object BackoffCalculator:

  private val MinUserPriority = 1
  private val MaxUserPriority = 100
  val DefaultUserPriority = 1
  private val SystemPriority = 1000

  /** Computes a scaled global priority for a request.
    *
    * Starts at `base` and floats upward (toward SystemPriority) as the request
    * waits. Every `interval` of waiting bumps the priority by `step`.
    * The result never exceeds `SystemPriority - 1`, or `base` if that is higher.
    *
    * If interval or step is 0 or negative, the priority never increases.
    */
  def computeScaledPriority(
    base: Int,
    waited: Long,
    interval: Long,
    step: Int,
  ): Int =
    if interval <= 0 || step <= 0 then base
    else
      // Cap steps so base + steps * step stays bounded before clamping to cap
      val cap = math.max(base.toLong, SystemPriority - 1L)
      val elapsed = math.max(0L, waited)
      // A negative wait counts as none. For example, base 10, waited 25, interval 10 and step 5
      // give 2 steps and priority 20.
      val steps = math.min(elapsed / interval, cap / step + 1)
      math.min(base + steps * step, cap).toInt
