/*
 * Picks the time zone for prompt datetimes, trying the TZ environment variable, then the target of
 * the localtime symbolic link, then the JVM default zone. resolveZone runs this chain under the
 * object's lock, logs which source won and caches the zone in memoized. Calls made after that
 * return the cached zone without probing again.
 */
package unnamed

import com.typesafe.scalalogging.LazyLogging

import java.nio.file.*
import java.time.{ZoneId, ZoneOffset}
import scala.util.{Failure, Success, Try}

object PromptTimeZone extends LazyLogging {

  import ZoneResolutions.Resolution

  private val TzSourceLabel         = "TZ"
  private val LocaltimeSourceLabel  = "/etc/localtime"
  private val JvmDefaultSourceLabel = "JVM default"

  private val ZoneinfoSegment = "/zoneinfo/"

  private val ProductionLocaltime: Path = Path.of("/etc/localtime")

  // Environmental reads go through these replaceable probes.
  private var tzProbe:            () => Option[String] = () => sys.env.get("TZ")
  private var localtimePathProbe: () => Option[Path]   = () => Some(ProductionLocaltime)

  // Holds the first resolution so later calls do not re-read the environment.
  private var memoized: Option[ZoneId] = None

  /**
   * NOFOLLOW_LINKS makes the link itself count as present even when its target is missing, so a
   * dangling link still has its target inspected.
   */
  private def fileExists(path: Path): Boolean = Files.exists(path, LinkOption.NOFOLLOW_LINKS)

  /*
   The TZ environment variable is preferred; otherwise /etc/localtime must be a symbolic link
   whose absolute target contains /zoneinfo/, and the tail after it is taken as the zone id.
   When neither resolves, the JVM default zone is used (UTC if that is unavailable), with a
   warning naming the sources that were present but unresolvable.
   */
  def resolveZone: ZoneId =
    // Because of the lock, concurrent first calls cannot both probe the environment, and a waiting
    // caller finds memoized already set.
    PromptTimeZone.synchronized {
      memoized match {
        case Some(cached) =>
          cached

        case None =>
          val tzSetting    = tzProbe()
          // Blank values and values starting with ':' are never parsed, so resolution moves on to
          // the localtime link. They still count as present for the fallback warning.
          val tzValue      = tzSetting.filter(_.trim.nonEmpty).filterNot(_.startsWith(":"))
          val tzResolution = tzValue match {
            case Some(tzRaw) =>
              val parsed = Try(ZoneId.of(tzRaw)).toOption
              if (parsed.isEmpty)
                logger.debug("TZ value '{}' is not a parseable zone id", tzRaw)
              parsed
            case None        =>
              None
          }

          val resolution = tzResolution match {
            case Some(zone) =>
              Resolution(zone, TzSourceLabel)

            case None =>
              val localtimePath = localtimePathProbe()
              val localtimeId   = localtimePath.flatMap { path =>
                if (!fileExists(path)) None
                else {
                  val zone = Try(Files.readSymbolicLink(path)).toOption.flatMap { target =>
                    // A relative link target is rejected and is not resolved against the link's
                    // directory.
                    if (!target.isAbsolute) None
                    else {
                      val targetString   = target.toString
                      val zoneinfoOffset = targetString.indexOf(ZoneinfoSegment)
                      if (zoneinfoOffset < 0) None
                      else
                        Try {
                          // For example, the target /usr/share/zoneinfo/Europe/Paris has its first
                          // /zoneinfo/ at offset 10, so idStart is 20 and ZoneId.of receives
                          // Europe/Paris. An unknown id throws, and the Try turns that into None.
                          val idStart = zoneinfoOffset + ZoneinfoSegment.length
                          ZoneId.of(targetString.substring(idStart))
                        }.toOption
                    }
                  }
                  if (zone.isEmpty)
                    logger.debug("Localtime path '{}' is present but yields no zone id", path)
                  zone
                }
              }

              localtimeId match {
                case Some(zone) =>
                  Resolution(zone, LocaltimeSourceLabel)

                case None =>
                  // If ZoneId.systemDefault throws, UTC is used in its place.
                  val jvmDefaultZone = Try(ZoneId.systemDefault()) match {
                    case Success(zone)    => zone
                    case Failure(failure) =>
                      logger.warn(
                        "JVM default zone unavailable ({}); using UTC for prompt datetimes",
                        failure.toString
                      )
                      ZoneOffset.UTC
                  }
                  // Presence is judged from the raw probe results, not from the filtered TZ value,
                  // so a ':'-prefixed TZ still appears in the warning.
                  val tzPresent        = tzSetting.exists(_.trim.nonEmpty)
                  val localtimePresent = localtimePath.exists(fileExists)
                  val reason           = (tzPresent, localtimePresent) match {
                    case (true, false) =>
                      Some("the TZ environment variable was set but not a parseable zone id")
                    case (false, true) =>
                      Some("the localtime path was present but yielded no valid zone id")
                    case (true, true)  =>
                      Some(
                        "the TZ environment variable and the localtime path were both present but unresolvable"
                      )
                    case (false, false) =>
                      // When neither source is present, falling back is expected and only the info
                      // line is logged.
                      None
                  }
                  Resolution(jvmDefaultZone, JvmDefaultSourceLabel, reason)
              }
          }

          resolution.fallbackReason.foreach(reason =>
            logger.warn("Prompt timezone fell back to the JVM default zone because {}", reason)
          )
          logger.info(
            "Resolved prompt timezone '{}' from {}",
            resolution.zone.getId,
            resolution.source
          )
          // Only the zone is cached, so the source and fallback messages are logged just on the
          // call that resolves it.
          memoized = Some(resolution.zone)
          resolution.zone
      }
    }

}
