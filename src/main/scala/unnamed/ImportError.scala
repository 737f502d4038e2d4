package unnamed

/**
 * Why a platform knowledge sync operation failed: the platform link is not usable
 * (ConfigError) or the operation itself failed (OperationError).
 */
sealed trait ImportError

object ImportError:

  /** The platform link is inactive or lacks what the operation needs. */
  final case class ConfigError(reason: String) extends ImportError

  object ConfigError:
    def create(reason: String): ConfigError = ConfigError(reason)

  /** The upload or download itself failed. */
  final case class OperationError(reason: String) extends ImportError

  object OperationError:
    def create(reason: String): OperationError = OperationError(reason)
