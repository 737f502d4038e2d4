package unnamed

object GatewayModels {
  /**
   * Every field is optional, matching the Option-returning getters in GatewayMessages.
   */
  final case class ReadyInfo(sessionId: Option[String], resumeUrl: Option[String], username: Option[String])

  /** Timer key for periodic heartbeats */
  private case object HeartbeatTimerKey

  /** Thrown to abort processing while keeping the session resumable. */
  final class SessionAbortedException extends RuntimeException("aborted to preserve session resumability")
}
