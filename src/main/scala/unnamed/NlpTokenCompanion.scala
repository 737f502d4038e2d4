package unnamed

/**
 * Declares no members, so importing it brings no givens into scope.
 */
object NlpTokenCompanion
