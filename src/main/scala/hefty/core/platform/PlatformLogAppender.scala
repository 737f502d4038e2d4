package hefty.core.platform

import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.classic.spi.IThrowableProxy
import ch.qos.logback.classic.pattern.ThrowableProxyConverter
import ch.qos.logback.core.AppenderBase

import unnamed.HousekeeperRules

/** Logback appender that feeds WARN and ERROR log events into PlatformLogBuffer. */
class PlatformLogAppender extends AppenderBase[ILoggingEvent] {
  override def append(event: ILoggingEvent): Unit = {
    event.getLevel.toString match {
      // Only ERROR and WARN reach the buffer; every other level falls to the no-op case. The
      // rewritten message, not the raw one, becomes part of the aggregation key, so events whose
      // messages rewrite to the same text share one entry.
      case level @ ("ERROR" | "WARN") =>
        PlatformLogBuffer.record(
          level = level,
          logger = event.getLoggerName,
          message = HousekeeperRules.rewriteAll(event.getLoggerName, event.getFormattedMessage),
          instant = java.time.Instant.ofEpochMilli(event.getTimeStamp),
          stackTrace = captureThrowable(event)
        )
      case _ => ()
    }
  }

  private def captureThrowable(event: ILoggingEvent): Option[PlatformLogBuffer.ThrowableCapture] = {
    // Extract the exception class, the top stack frame and the rendered stack
    // trace when the event carries a throwable.
    val throwableProxy = event.getThrowableProxy
    // Without a throwable the buffer keys the event with an empty class and frame.
    if (throwableProxy == null) return None

    // The converter must be started before convert renders the proxy; a new one is built for each
    // event that carries a throwable.
    val converter = new ThrowableProxyConverter()
    converter.start()
    Some(PlatformLogBuffer.ThrowableCapture(
      throwableClass = throwableProxy.getClassName,
      topFrame = topFrameOf(throwableProxy),
      stackTrace = converter.convert(event)
    ))
  }

  private def topFrameOf(proxy: IThrowableProxy): String = {
    // Top frame is the first stack frame, in the pre-formatted string
    // representation returned by getSTEAsString; empty when there are no frames.
    val frames = proxy.getStackTraceElementProxyArray
    if (frames != null && frames.length > 0) {
      frames(0).getSTEAsString
    } else {
      ""
    }
  }
}
