/*
 * Defines the orchestrator actor's message protocol, the model-reply types it decodes from JSON,
 * and the state, configuration and environment records it works with. Lifecycle commands (Start,
 * Pause, Resume, Cancel) sit beside result messages that carry a parsed payload or an error
 * together with the user and assistant turn texts of that exchange. Circe decoders turn JSON into
 * DecomposedPlan, NextActionDecision, GoalVerification and SynthesizedOutcome, and some of them
 * default missing optional lists to empty. OrchestratorState is the immutable record threaded
 * between messages, and OrchestratorEnv bundles the actor references, stores, timers and config
 * that handlers need.
 */
package unnamed

import hefty.core.cognition.{CognitionProvider, InstrumentInfo}
import hefty.core.instrument.RiskLevel
import hefty.core.session.SessionManager.Command
import io.circe.Decoder
import org.apache.pekko.actor.typed.ActorRef
import org.apache.pekko.actor.typed.scaladsl.TimerScheduler
import unnamed.ConversationProtocol.ConversationCommand

import java.nio.file.Path

object OrchestratorEvents:

  // ── Messages ─────────────────────────────────────────────────────────────

  sealed trait OrchestratorMessage

  case class Start(initiative: Initiative)  extends OrchestratorMessage
  case class Pause(reason: String)          extends OrchestratorMessage
  case class Resume()                       extends OrchestratorMessage
  case class Cancel(reason: String)         extends OrchestratorMessage

  /**
   * The turn texts travel with the parsed plan so the exchange can be kept next to its result. The
   * failure variant keeps the assistant reply that could not be turned into a plan.
   */
  case class PlanDecomposed(plan: DecomposedPlan, userTurn: String, assistantTurn: String) extends OrchestratorMessage
  case class PlanDecompositionFailed(error: String, userTurn: String, failedAssistantTurn: String) extends OrchestratorMessage
  /**
   * Both the success and the failure variants carry the initiative, so the receiver does not need
   * any other record of which initiative the conversation was made for.
   */
  case class ConversationCreated(conversationId: String, initiative: Initiative)         extends OrchestratorMessage
  case class ConversationCreateFailed(error: String, initiative: Initiative)             extends OrchestratorMessage
  case class AgentLanguageResolved(initiative: Initiative, language: String)             extends OrchestratorMessage
  /**
   * Success is reported as a flag, so a completed activity can still be unsuccessful.
   * ActivityFailed is a separate message that carries an error text instead of a result.
   */
  case class ActivityCompleted(
    activityId: String, success: Boolean, result: String
  )                                                             extends OrchestratorMessage
  case class ActivityFailed(activityId: String, error: String) extends OrchestratorMessage
  /**
   * Carries no activity id, so the message alone does not say which activity timed out.
   */
  case class ActivityTimeout()                                  extends OrchestratorMessage

  case class ChatStarted(conversationActivityId: String, description: String) extends OrchestratorMessage
  case class ChatStartFailed(error: String)                                   extends OrchestratorMessage

  case class NextActionDecided(
    decision: NextActionDecision, userTurn: String, assistantTurn: String
  ) extends OrchestratorMessage

  /**
   * Carries the attempt number so a retry count can pass through the failure and
   * RetryNextActionDecision messages without any other counter.
   */
  case class NextActionDecisionFailed(error: String, retryAttempt: Int) extends OrchestratorMessage
  case class RetryNextActionDecision(attempt: Int)         extends OrchestratorMessage

  case class GoalVerified(
    verification: GoalVerification, userTurn: String, assistantTurn: String
  ) extends OrchestratorMessage

  case class OutcomeSynthesized(
    outcome: SynthesizedOutcome, userTurn: String, assistantTurn: String
  ) extends OrchestratorMessage

  case object CheckProgress                                     extends OrchestratorMessage

  // ── Role resolution ──────────────────────────────────────────────────

  case class UserRolesResolved(
    roles: Set[Role],
    customRoleConfig: Option[CustomRoleConfig] = None,
    ownerPriority: Int = 1
  ) extends OrchestratorMessage

  // ── Multi-phase messages ────────────────────────────────────────────────

  case class PhaseCompleted(phaseIndex: Int, outcome: InitiativeOutcome) extends OrchestratorMessage
  /**
   * Carries only the phase index. The outcome of that phase arrives earlier in PhaseCompleted.
   */
  case class PhaseTransitionReady(phaseIndex: Int)                  extends OrchestratorMessage

  // ── Cancellation cleanup ──────────────────────────────────────────────

  case object CancelledCleanup extends OrchestratorMessage

  // ── Plan decomposition types ─────────────────────────────────────────────

  case class DecomposedPlan(
    planDescription: String,
    steps: List[DecomposedStep],
    estimatedComplexity: String,
    riskFactors: List[String]
  )

  object DecomposedPlan:
    /**
     * The derived decoder has no fallbacks here, so all four fields, including both lists, must be
     * present in the JSON. A missing key fails the whole plan.
     */
    given Decoder[DecomposedPlan] = Decoder.derived

  case class DecomposedStep(
    id: String,
    description: String,
    activities: List[PlannedActivity],
    dependsOn: List[String]
  )

  object DecomposedStep:
    /**
     * The fields are decoded in order, and the for-comprehension stops at the first
     * DecodingFailure. All four fields are required, and each activity goes through
     * PlannedActivity's decoder, so one bad activity rejects the whole step.
     */
    given Decoder[DecomposedStep] = Decoder.instance { c =>
      for
        id          <- c.downField("id").as[String]
        description <- c.downField("description").as[String]
        activities  <- c.downField("activities").as[List[PlannedActivity]]
        dependsOn   <- c.downField("dependsOn").as[List[String]]
      yield DecomposedStep(id, description, activities, dependsOn)
    }

  case class PlannedActivity(
    description: String,
    suggestedInstruments: List[String] = List.empty,
    expectedOutcome: Option[String] = None
  )

  object PlannedActivity:
    /**
     * The case class defaults are not applied by Circe on their own, so this decoder adds them. A
     * missing or null suggestedInstruments becomes an empty list, and a missing expectedOutcome
     * becomes None. For example, {"description":"x"} decodes to PlannedActivity("x", Nil, None).
     */
    given Decoder[PlannedActivity] = Decoder.instance { c =>
      for
        description          <- c.downField("description").as[String]
        suggestedInstruments <- c.downField("suggestedInstruments").as[Option[List[String]]]
        expectedOutcome      <- c.downField("expectedOutcome").as[Option[String]]
      yield PlannedActivity(description, suggestedInstruments.getOrElse(List.empty), expectedOutcome)
    }

  // ── Next action decision types ───────────────────────────────────────────

  case class NextActionDecision(
    decision: String,
    reasoning: String,
    activityPrompt: Option[String],
    suggestedInstruments: List[String],
    completedStepIds: List[String],
    targetStepId: Option[String],
    adaptedSteps: List[DecomposedStep],
    summary: Option[String],
    progressAssessment: String,
    progressEvidence: Option[String]
  )

  object NextActionDecision:
    /**
     * Unlike PlannedActivity, the list fields suggestedInstruments, completedStepIds and
     * adaptedSteps are required, so a missing or null list fails decoding. Only the four Option
     * fields may be absent. adaptedSteps uses DecomposedStep's strict decoder, so a malformed
     * adapted step rejects the whole decision.
     */
    given Decoder[NextActionDecision] = Decoder.instance { c =>
      for
        decision             <- c.downField("decision").as[String]
        reasoning            <- c.downField("reasoning").as[String]
        activityPrompt       <- c.downField("activityPrompt").as[Option[String]]
        suggestedInstruments <- c.downField("suggestedInstruments").as[List[String]]
        completedStepIds     <- c.downField("completedStepIds").as[List[String]]
        targetStepId         <- c.downField("targetStepId").as[Option[String]]
        adaptedSteps         <- c.downField("adaptedSteps").as[List[DecomposedStep]]
        summary              <- c.downField("summary").as[Option[String]]
        progressAssessment   <- c.downField("progressAssessment").as[String]
        progressEvidence     <- c.downField("progressEvidence").as[Option[String]]
      yield NextActionDecision(
        decision,
        reasoning,
        activityPrompt,
        suggestedInstruments,
        completedStepIds,
        targetStepId,
        adaptedSteps,
        summary,
        progressAssessment,
        progressEvidence
      )
    }

  // ── Goal verification types ──────────────────────────────────────────────

  case class GoalVerification(
      goalAchieved: Boolean,
      confidence: Float,
      reasoning: String,
      gaps: List[String] = List.empty,
      canRecover: Boolean,
      recoveryHint: Option[String]
  )

  object GoalVerification:
    /**
     * gaps is read as an optional list, so when it is missing it becomes empty, matching the case
     * class default. goalAchieved, confidence, reasoning and canRecover are required. confidence
     * must be a JSON number, for example 0.85.
     */
    given Decoder[GoalVerification] = Decoder.instance { c =>
      for
        goalAchieved <- c.downField("goalAchieved").as[Boolean]
        confidence   <- c.downField("confidence").as[Float]
        reasoning    <- c.downField("reasoning").as[String]
        gaps         <- c.downField("gaps").as[Option[List[String]]]
        canRecover   <- c.downField("canRecover").as[Boolean]
        recoveryHint <- c.downField("recoveryHint").as[Option[String]]
      yield GoalVerification(goalAchieved, confidence, reasoning, gaps.getOrElse(List.empty), canRecover, recoveryHint)
    }

  // ── Outcome types ────────────────────────────────────────────────────────

  case class SynthesizedOutcome(
    status: String,
    summary: String,
    achievements: List[String],
    issues: List[String],
    artifacts: List[SynthesizedArtifact],
    recommendations: List[String]
  )

  object SynthesizedOutcome:
    /**
     * Derived decoding requires every list field to be present, and an empty JSON array is
     * allowed.
     */
    given Decoder[SynthesizedOutcome] = Decoder.derived

  case class SynthesizedArtifact(
    name: String, `type`: String, uri: Option[String]
  )

  object SynthesizedArtifact:
    /**
     * The backticked field name means the JSON key is literally "type". Because uri is an Option,
     * a missing uri decodes as None.
     */
    given Decoder[SynthesizedArtifact] = Decoder.derived

  // ── Orchestrator State ───────────────────────────────────────────────────

  /** Snapshot of a completed activity. */
  case class CompletedActivity(
    activityId: String,
    description: String,
    resultSummary: String,
    success: Boolean,
    reasoningLoops: Int = 0,
    actionsExecuted: Int = 0
  )

  /** Snapshot of a completed phase. */
  final case class PhaseOutcomeRecord(
    phaseIndex: Int,
    goal: String,
    status: String,
    summary: String,
    achievements: List[String]
  )

  /**
   * Only conversationId, activeActivityId, userRoles, customRoleConfig, resolvedSteps,
   * phaseActivityLog, progressVerdictAt and lastReplanReasoning have defaults. Every other field
   * must be given when the state is first built. Updates are made by copying, since every field is
   * a val.
   */
  case class OrchestratorState(
    initiative: Initiative,
    conversationId: String = "",
    plan: Option[DecomposedPlan],
    remainingSteps: List[DecomposedStep],
    completedActivities: List[CompletedActivity],
    consecutiveFailures: Int,
    activeActivityId: Option[String] = None,
    isPaused: Boolean,
    systemPrompt: String,
    agentLanguage: String,
    userRoles: Set[Role] = Set.empty,
    customRoleConfig: Option[CustomRoleConfig] = None,
    currentActivityDescription: String,
    currentPhaseIndex: Int,
    personaPreamble: Option[String],
    personaProviderPreference: Option[ProviderPreference],
    personaAllowedRiskLevel: Option[RiskLevel],
    knowledgeIds: List[String],
    ownerPriority: Int,
    decompositionAttempts: Int,
    currentStepId: Option[String],
    resolvedSteps: Map[String, PlanStepStatus] = Map.empty,
    phaseActivityLog: List[(String, String)] = List.empty,
    controlHistory: List[ConversationMessage],
    phaseOutcomeHistory: List[PhaseOutcomeRecord],

    decisionWindowStart: Int,

    noProgressStreak: Int,
    lastProgressSnapshot: Option[ProgressSnapshot],
    replansSinceStall: Int,

    progressVerdictAt: Option[Long] = None,
    lastReplanReasoning: Option[String] = None
  ):
    /**
     * Counts both successful and failed activities. For example, with three entries of which one
     * failed, this gives 3 and the next method gives 2.
     */
    def countCompletedActivities: Int = completedActivities.size
    def countSucceededActivities: Int =
      completedActivities.count(_.success)

    /** Effective priority = min(owner, initiative). */
    def computeEffectivePriority: Int =
      // The smaller of the two numbers wins. For example, with owner priority 1 and initiative
      // priority 3 the result is 1, and with owner 5 and initiative 2 the result is 2.
      math.min(initiative.priority, ownerPriority)

    /** Convert completed activities to protocol-level summaries. */
    def toActivitySummaries: List[ActivityProtocol.ActivitySummary] =
      // The list order is kept. stepId is always blank because CompletedActivity records no step
      // id. The result summary is dropped, and only the description, the success flag and the two
      // counters are carried over.
      completedActivities.map { ra =>
        ActivityProtocol.ActivitySummary(
          stepId = "",
          activityDescription = ra.description,
          success = ra.success,
          reasoningLoops = ra.reasoningLoops,
          actionsExecuted = ra.actionsExecuted
        )
      }

  /** Snapshot of progress metrics. */
  final case class ProgressSnapshot(
    resolvedSteps: Int,
    successfulActivities: Int,
    phasePercentage: Int
  )

  // ── Configuration ─────────────────────────────────────────────────────────

  case class OrchestratorConfig(
    activityTimeoutMinutes: Int,
    maxTotalActivities: Int,
    maxConsecutiveFailures: Int,
    progressCheckIntervalSeconds: Int,
    maxDecompositionRetries: Int,
    nextActionRetryBaseMs: Long,
    controlHistoryTokenBudget: Int
  )

  // ── Actor environment ─────────────────────────────────────────────────────

  case class OrchestratorEnv(
    initiativeManager: ActorRef[InitiativeActor.Command],
    conversationManager: ActorRef[ConversationCommand],
    sessionManager: Option[ActorRef[Command]],
    cognitionProvider: CognitionProvider,
    conversationStore: Option[ConversationStore],
    instruments: () => List[InstrumentInfo],
    keywordCatalog: Option[Option[String] => String],
    config: OrchestratorConfig,
    dataDir: Option[Path],
    timers: TimerScheduler[OrchestratorMessage],
    sseEventBus: Option[SseEventBus],
    personaStore: Option[PersonaStore],
    knowledgeStore: Option[KnowledgeStore],
    i18nService: I18nService
  )

  // ── Exceptions ───────────────────────────────────────────────────────────

  class RawResponseException(val rawResponse: String, message: String) extends Exception(message)
