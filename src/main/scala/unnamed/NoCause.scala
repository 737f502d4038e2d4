package unnamed

/**
 * Keeps the lint-suppressed null in one place; a null cause makes getCause return null.
 */
object NoCause {
  /** Null cause for timeouts that have no underlying exception. */
  // scalafix:off DisableSyntax.null
  def noCause: Throwable = null
  // scalafix:on DisableSyntax.null
}
