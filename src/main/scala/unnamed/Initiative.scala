package unnamed

import java.time.Instant

/**
 * Immutable record: changes go through copy, and equality compares every field, so two initiatives
 * differing only in updatedAt are unequal.
 */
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
