package unnamed

/** Thrown when every attempt of a provider chain has failed.
  *
  * [[lostAttempts]] carries the count of those attempts.
  */
class ProviderChainException(
    label: String,
    val lostAttempts: Int,
    cause: Throwable
) extends RuntimeException(
      s"All $lostAttempts provider attempt(s) failed for ${label}: ${
          Option(cause.getMessage).getOrElse(cause.getClass.getSimpleName)
        }",
      cause
    )
