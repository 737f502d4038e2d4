/*
 * Stores a recurring schedule with circe JSON codecs and computes its next run after a given
 * instant. nextRunTime turns the instant into wall-clock time in the schedule's zone, picks the
 * earliest matching time after it for the frequency, and turns that back into an Instant.
 */
package unnamed

import io.circe.{Decoder, Encoder}
import io.circe.derivation.{Configuration, ConfiguredDecoder, ConfiguredEncoder}

import java.time.{DayOfWeek, Instant, LocalDateTime, ZoneId}

case class InitiativeSchedule(
  frequency: InitiativeFrequency,
  interval: Option[Int],
  cronExpression: Option[String],
  hour: Option[Int],
  minute: Option[Int],
  dayOfWeek: Option[Int],
  dayOfMonth: Option[Int],
  timezone: Option[String]
)

object InitiativeSchedule {
  given Encoder[InitiativeSchedule] = ConfiguredEncoder.derived[InitiativeSchedule](using Configuration.default)
  given Decoder[InitiativeSchedule] = ConfiguredDecoder.derived[InitiativeSchedule](using Configuration.default)

  extension (schedule: InitiativeSchedule)
    /**
     * Missing fields default to hour 9, minute 0, day 1 and a 60-minute interval; an invalid
     * timezone id makes ZoneId.of throw.
     */
    def nextRunTime(instant: Instant): Instant =
      // Use system default timezone if not specified
      val zone = schedule.timezone.map(ZoneId.of).getOrElse(ZoneId.systemDefault())
      val time = LocalDateTime.ofInstant(instant, zone)

      val result = schedule.frequency match
        case InitiativeFrequency.Hourly =>
          val minute = schedule.minute.getOrElse(0)
          val t = time.withMinute(minute).withSecond(0).withNano(0)
          // At 10:45 with minute 30, 10:30 is not after now, so 11:30 is returned.
          if (t.isAfter(time)) t else t.plusHours(1)

        case InitiativeFrequency.Daily =>
          val hour = schedule.hour.getOrElse(9)
          val minute = schedule.minute.getOrElse(0)
          val t = time.withHour(hour).withMinute(minute).withSecond(0).withNano(0)
          if (t.isAfter(time)) t else t.plusDays(1)

        case InitiativeFrequency.Weekly =>
          val hour = schedule.hour.getOrElse(9)
          val minute = schedule.minute.getOrElse(0)
          // 0 maps to MONDAY and 6 to SUNDAY, so the default of 0 gives MONDAY. Negative values
          // reach DayOfWeek.of(0) and throw.
          val dayOfWeek = DayOfWeek.of(schedule.dayOfWeek.getOrElse(0) % 7 + 1) // Convert 0-6 to DayOfWeek
          var t = time.withHour(hour).withMinute(minute).withSecond(0).withNano(0)
          // Steps one day at a time, at most seven steps, until the weekday matches and the time
          // is strictly later than now.
          while (t.getDayOfWeek != dayOfWeek || !t.isAfter(time)) {
            t = t.plusDays(1)
          }
          t

        case InitiativeFrequency.Monthly =>
          val hour = schedule.hour.getOrElse(9)
          val minute = schedule.minute.getOrElse(0)
          val dayOfMonth = schedule.dayOfMonth.getOrElse(1)
          // Clamps to the month's length, so day 31 in April becomes the 30th.
          val t = time.withDayOfMonth(Math.min(dayOfMonth, time.toLocalDate.lengthOfMonth()))
            .withHour(hour)
            .withMinute(minute)
            .withSecond(0)
            .withNano(0)
          if (t.isAfter(time)) t else {
            val nextMonth = time.plusMonths(1)
            nextMonth.withDayOfMonth(Math.min(dayOfMonth, nextMonth.toLocalDate.lengthOfMonth()))
              .withHour(hour)
              .withMinute(minute)
              .withSecond(0)
              .withNano(0)
          }

        case InitiativeFrequency.Custom =>
          // For custom frequency with interval in minutes
          val interval = schedule.interval.getOrElse(60)
          // Adds the interval to now without aligning to any boundary; cronExpression is not read.
          time.plusMinutes(interval)

      // Converting through the zone keeps the wall-clock result, so a time inside a DST gap is
      // shifted later.
      result.atZone(zone).toInstant
}
