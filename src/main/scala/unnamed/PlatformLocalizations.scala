/*
 * Holds a package-wide daemon scheduler, and merges an operation's per-locale strings with its
 * parameters' per-locale descriptions into one map keyed by locale.
 */
package unnamed

import hefty.core.instrument.*

import java.util.concurrent.Executors

object PlatformLocalizations {
  /**
   * The thread is a daemon, so this scheduler never keeps the JVM from exiting.
   */
  private[unnamed] val retryScheduler = Executors.newSingleThreadScheduledExecutor(runnable => {
    val thread = Thread(runnable, "platform-service-retry-scheduler")
    thread.setDaemon(true)
    thread
  })

  def buildLocalizations(op: PlatformServiceInstrument): Map[String, LocalizedStrings] = {
    val locales =
      // This is a set union, so a locale defined only on a parameter still gets an entry, with its
      // operation name, description and keywords left as None.
      op.localizations.keySet ++ op.parameters.flatMap(_.localizations.keySet)
    locales.map { locale =>
      val operationLocalization = op.localizations.get(locale)
      val parameters = op.parameters.flatMap { parameter =>
        parameter.localizations
          .get(locale)
          .flatMap(_.description
            .filter(_.trim.nonEmpty)
            .map(description => parameter.name -> ParamStrings(description = Some(description))))
      }
      locale -> LocalizedStrings(
        name = operationLocalization.flatMap(_.name),
        description = operationLocalization.flatMap(_.description),
        keywords = operationLocalization.flatMap(_.keywords),
        parameters = Option.when(parameters.nonEmpty)(parameters.toMap)
      )
    }.toMap
  }

}
