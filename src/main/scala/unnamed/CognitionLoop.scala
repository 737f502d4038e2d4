/*
 * Builds the actor behavior that supervises cognition work, spawning one child processor per
 * incoming activity and keeping an immutable map from activity id to child ref. Stop and cue
 * commands are routed to the matching child by activity id, but only after an ownership check
 * against the conversation store. Children report completion with ChildDone, which removes their
 * entry. A single Deps value, created once when the actor starts, is handed to every child. Each
 * message's activity and conversation ids are put into the logging MDC.
 */
package unnamed

import com.typesafe.scalalogging.LazyLogging
import hefty.core.cognition.CognitionProvider
import org.apache.pekko.actor.typed.scaladsl.{ActorContext, Behaviors}
import org.apache.pekko.actor.typed.{ActorRef, Behavior}
import unnamed.ConversationProtocol.ConversationConfig
import unnamed.ReasoningProtocol.Deps

object CognitionLoop extends LazyLogging {

  // Aliases for the message companions so callers can reach them through CognitionLoop.
  val ProcessActivity = ActivityMessages.ProcessActivity
  val StopActivity    = ActivityMessages.StopActivity
  val InjectCue       = ActivityMessages.InjectCue
  val ChildDone       = ActivityMessages.ChildDone
  val ExecutionConfig = ActivityMessages.ExecutionConfig
  /**
   * Wraps the setup behavior in withMdc, so logging from both the receive logic and authorize
   * carries the ids of the message being handled.
   */
  def cognitionLoop(
      store: ConversationStore,
      config: ConversationConfig,
      provider: CognitionProvider,
      executionConfig: ActivityMessages.ExecutionConfig,
  ): Behavior[ActivityMessages.ActivityCommand] =
    Behaviors.withMdc[ActivityMessages.ActivityCommand](
      staticMdc = Map.empty[String, String],
      mdcForMessage = (c) =>
        c match {
          // A ProcessActivity for activity "a1" in conversation "c1" logs with activityId=a1 and
          // conversationId=c1. ChildDone has no conversation id, so only activityId is set for it.
          case ActivityMessages.ProcessActivity(activity, conversation, _, _, _, _, _, _, _, _, _) =>
            Map("activityId" -> activity.id, "conversationId" -> conversation.id)
          case ActivityMessages.StopActivity(aid, cid, _, _) =>
            Map("activityId" -> aid, "conversationId" -> cid)
          case ActivityMessages.InjectCue(activityId, conversationId, _cue, _, _) =>
            Map("activityId" -> activityId, "conversationId" -> conversationId)
          case ActivityMessages.ChildDone(activityId) =>
            Map("activityId" -> activityId)
        },
    )(
      Behaviors.setup { context =>
        // Created once per actor inside setup, so all processors spawned by this actor share the
        // same instance through Deps.
        val signalManager = new SignalManager()
        context.log.debug("CognitionLoop started with LLM integration, learning={}", LearningCoordinatorSingleton.getInstance.isDefined)

        // Actor state is carried only in these parameters. Each message either recurses with an
        // updated map or returns Behaviors.same when the map is unchanged.
        def receiving(
            deps: Deps,
            map: Map[String, ActorRef[ReasoningProtocol.Step]]
        ): Behavior[ActivityMessages.ActivityCommand] = {
          Behaviors.receiveMessage {
            case ActivityMessages.ProcessActivity(
                  a,
                  conversation,
                  notifyRef,
                  autonomous,
                  userRoles,
                  customRoleConfig,
                  personaPreamble,
                  personaProviderPreference,
                  personaAllowedRiskLevel,
                  priority,
                  pinnedKnowledgeIds,
                ) =>
              context.log.info("Spawning ActivityProcessor for activity {}", a.id)
              // context.self is passed in so the processor can send ChildDone back here when it
              // finishes.
              val behavior = ActivityProcessor.startActivity(
                a,
                conversation,
                notifyRef,
                autonomous,
                userRoles,
                customRoleConfig,
                personaPreamble,
                personaProviderPreference,
                personaAllowedRiskLevel,
                priority,
                pinnedKnowledgeIds,
                deps,
                context.self,
              )
              // Pekko requires a child name to be unique among this actor's live children, so the
              // activity id also serves as the actor name.
              val ref = context.spawn(behavior, s"activity-${a.id}")
              // A repeated activity id replaces the earlier ref in the map.
              receiving(deps, map + (a.id -> ref))

            case ActivityMessages.StopActivity(activityId, conversationId, notifyRef, requesterPublicKey) =>
              // If authorization fails, nothing is sent. notifyRef travels inside Stop, so the
              // child replies to the requester directly.
              if (authorize(deps, conversationId, activityId, requesterPublicKey, "StopActivity", context)) {
                map.get(activityId) match {
                  case Some(ref) =>
                    ref ! ReasoningProtocol.Stop("User requested stop", Some(notifyRef))
                  case None =>
                    context.log.warn("StopActivity for unknown activity {}", activityId)
                }
              }
              // The entry stays in the map after a stop; it is removed only when ChildDone
              // arrives.
              Behaviors.same

            case ActivityMessages.InjectCue(activityId, conversationId, cue, _, requesterPublicKey) =>
              if (authorize(deps, conversationId, activityId, requesterPublicKey, "InjectCue", context)) {
                map.get(activityId) match {
                  case Some(ref) => ref ! ReasoningProtocol.Cue(cue)
                  case None =>
                    context.log.warn("InjectCue for unknown activity {}", activityId)
                }
              }
              Behaviors.same

            // Sent by the child processor, not by users, so no ownership check applies here.
            case ActivityMessages.ChildDone(activityId) =>
              context.log.debug("ActivityProcessor done for activity {}", activityId)
              // Removing an id that is absent leaves the map unchanged.
              receiving(deps, map - activityId)
          }
        }

        // Ownership gate: a request carrying a requesterPublicKey may only act on an activity
        // whose conversation is owned by that key. `None` means a trusted/system origin (no user HTTP
        // identity to re-verify) and is authorized. Fails closed on lookup error or a missing
        // conversation.
        def authorize(
            deps: Deps,
            conversationId: String,
            activityId: String,
            requesterPublicKey: Option[String],
            action: String,
            context: ActorContext[ActivityMessages.ActivityCommand],
        ): Boolean = requesterPublicKey match {
          // Without a requester key there is no identity to compare against the owner, so the
          // command is accepted without any store lookup.
          case None =>
            context.log.debug("{} for activity {} accepted from a trusted/system origin (no user identity to re-verify)", action, activityId)
            true
          case Some(key) =>
            deps.store.findConversation(conversationId) match {
              // The command passes only when the stored owner key exactly equals the requester's
              // key. For example, owner "abc123" and requester "abc123" is accepted, while any
              // other key falls through to the rejection case below.
              case scala.util.Success(Some(conv)) if conv.publicKey == key => true
              case scala.util.Success(Some(conv)) =>
                // take(8) keeps only the first eight characters of each key in the log line.
                context.log.warn("Rejecting {} for activity {}: requester {} does not own conversation {} (owner {})", action, activityId, key.take(8), conversationId, conv.publicKey.take(8))
                false
              case scala.util.Success(None) =>
                context.log.warn("Rejecting {} for activity {}: conversation {} not found, ownership cannot be verified", action, activityId, conversationId)
                false
              // A store failure is treated as a rejection, so the command is dropped rather than
              // forwarded unchecked.
              case scala.util.Failure(e) =>
                context.log.warn("Rejecting {} for activity {}: ownership of conversation {} could not be verified ({})", action, activityId, conversationId, e.getMessage)
                false
            }
        }

        // One Deps, including the signalManager made above, is built per actor and passed to every
        // spawned processor.
        receiving(
          ReasoningProtocol.Deps(store, config, provider, executionConfig, signalManager, config.sessionManager, config.i18nService),
          Map.empty,
        )
      },
    )

}
