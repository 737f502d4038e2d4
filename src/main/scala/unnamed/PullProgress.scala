package unnamed

case class PullProgress(
  status: String,
  digest: Option[String],
  total: Option[Long],
  completed: Option[Long]
):
  /**
   * None unless total is positive; truncates, so 999 of 1000 gives 99.
   */
  def percentComplete: Option[Int] =
    for
      t <- total if t > 0
      c <- completed
    yield ((c.toDouble / t.toDouble) * 100).toInt

  def completedGiB: Option[Double] =
    completed.map(_ / (1024.0 * 1024.0 * 1024.0))

  def totalGiB: Option[Double] =
    total.map(_ / (1024.0 * 1024.0 * 1024.0))
