package hefty.core.common

import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.core.AppenderBase

/** Logback appender that captures formatted log events into the system log buffer. */
class SystemLogAppender extends AppenderBase[ILoggingEvent]:
  override def append(event: ILoggingEvent): Unit =
    // The MDC is read on the thread that logs. An empty id counts as no activity, so no trail is
    // kept for it.
    val activityId = Option(org.slf4j.MDC.get("activityId")).filter(_.nonEmpty)
    SystemLogBuffer.record(
      level      = event.getLevel.toString,
      logger     = event.getLoggerName,
      message    = event.getFormattedMessage,
      timestamp  = java.time.Instant.ofEpochMilli(event.getTimeStamp),
      activityId = activityId,
    )
