/*
 * Holds an initiative record with its phases, activities, progress, schedule and lifecycle
 * timestamps, and turns it into JSON through a derived circe encoder. The companion builds a new
 * initiative that starts out active, taking a fallback title from the first phase's goal.
 */
package unnamed

import io.circe.Encoder
import io.circe.derivation.Configuration
import io.circe.derivation.ConfiguredEncoder

import java.time.Instant

final case class Initiative(
  id: String,
  publicKey: String,
  title: String,
  description: Option[String],
  status: InitiativeStatus,
  plan: Option[InitiativePlan],
  activities: List[InitiativeStepActivity],
  progress: InitiativeProgress,
  outcome: Option[InitiativeOutcome],
  conversationId: Option[String],
  createdAt: Instant,
  updatedAt: Instant,
  startedAt: Option[Instant],
  completedAt: Option[Instant],
  pausedAt: Option[Instant],
  metadata: Option[io.circe.Json],
  attachments: List[FileAttachment],
  phases: List[InitiativePhase],
  schedule: Option[InitiativeSchedule],
  scheduleState: Option[ScheduleState],
  personaId: Option[String],
  priority: Int,
  knowledgeIds: List[String],
  templateId: Option[String]
)

object Initiative:
  /**
   * The encoder is derived with the default configuration, so JSON keys match the field names as
   * declared.
   */
  given Encoder[Initiative] =
    ConfiguredEncoder.derived(using Configuration.default)

  /**
   * Create a new initiative with phases.
   *
   * Without an explicit title, the first phase's goal (cut to 50 characters) is used.
   */
  def createNewInitiative(
    id: String,
    publicKey: String,
    phases: List[InitiativePhase],
    title: Option[String],
    description: Option[String],
    attachments: List[FileAttachment]
  ): Initiative =
    // A single timestamp is read so that createdAt, updatedAt and startedAt are equal.
    val now = Instant.now()
    // With no phases, the fallback is "Untitled initiative".
    val goal = phases.headOption.map(_.goal).getOrElse("Untitled initiative")
    // A 60-character goal becomes its first 50 characters plus "...", 53 in all, while a goal of
    // exactly 50 characters is kept whole.
    val shortGoal = if goal.length > 50 then goal.take(50) + "..." else goal

    Initiative(
      id = id,
      publicKey = publicKey,
      title = title.getOrElse(shortGoal),
      description = description,
      status = InitiativeStatus.Active,
      plan = None,
      activities = List.empty,
      progress = InitiativeProgress.empty,
      outcome = None,
      conversationId = None,
      createdAt = now,
      updatedAt = now,
      startedAt = Some(now),
      completedAt = None,
      pausedAt = None,
      metadata = None,
      attachments = attachments,
      phases = phases,
      schedule = None,
      scheduleState = None,
      personaId = None,
      priority = 1,
      knowledgeIds = List.empty,
      templateId = None
    )
