package unnamed

/** RuntimeException carrying a cause. */
final class ChainedRuntimeException(message: String, cause: Throwable = null) extends RuntimeException(message, cause)
