package unnamed

/** Why a platform knowledge upload or download did not run to the end. */
sealed trait ImportError

object ImportError:

  /** The platform link is not usable as configured (inactive, no account info, nothing to send). */
  final case class ConfigError(reason: String) extends ImportError

  object ConfigError:
    def create(reason: String): ConfigError = ConfigError(reason)

  /** The platform call itself failed. */
  final case class OperationError(reason: String) extends ImportError

  object OperationError:
    def create(reason: String): OperationError = OperationError(reason)
