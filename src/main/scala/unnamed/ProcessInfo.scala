package unnamed

import java.time.Instant
import scala.jdk.OptionConverters.*

/** Facts about the running JVM process, reported by the health endpoints. */
object ProcessInfo:
  /** The OS process id of this JVM. */
  val pid: Long = ProcessHandle.current().pid()

  /** When the process started, if the OS reports it. */
  val startTime: Option[Instant] = ProcessHandle.current().info().startInstant().toScala
