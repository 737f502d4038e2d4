/*
 * Builds the one shared import session registry (24-hour idle timeout, 1024-session cap,
 * wall-clock time) and returns it from getShared.
 */
package unnamed

import java.time.{Duration, Instant}

object RegistryDefaults {

  private val DefaultTtl: Duration             = Duration.ofHours(24)
  private val DefaultMaxSessions: Int          = 1024
  /**
   * touchSession sweeps at least this often (one minute), even when the registry is under its
   * session cap.
   */
  private[unnamed] val SweepIntervalMs: Long   = 60000L
  private val shared: ImportSessionRegistry    =
    new ImportSessionRegistry(DefaultTtl, DefaultMaxSessions, () => Instant.now())

  def getShared: ImportSessionRegistry = shared

}
