/*
 * Builds the supervised actor that serves conversation commands for users identified by a public
 * key, with the ConversationStore as the record of conversations and activities and a
 * per-conversation directory under dataDir mirroring them on disk. Chat and resubmit requests are
 * checked against the user's LLM configuration and conversation ownership, saved as Pending
 * activities, and handed as ProcessActivity messages to one child cognition-loop actor. The caller
 * gets an immediate "streaming" reply, and later output goes through the request's notifyRef.
 * Create, get, list, archive, resume, rename and delete commands are answered directly from store
 * calls, and stop and cue commands are forwarded to the child unchanged.
 */
package unnamed

import hefty.core.common.HeftyError
import hefty.core.cognition.CognitionProvider
import unnamed.ConversationProtocol.*

import org.apache.pekko.actor.typed.{Behavior, SupervisorStrategy}
import org.apache.pekko.actor.typed.scaladsl.Behaviors
import com.typesafe.scalalogging.LazyLogging

import java.nio.file.{Files, Path}
import scala.util.{Success, Failure}
import unnamed.ActivityInput
import unnamed.ArtifactPaths
import unnamed.ConversationDirectories
import unnamed.ActivityMessages.ExecutionConfig

/**
 * Holds only the behavior factory, and all runtime state lives in the store, the file system and
 * the spawned child.
 */
object ConversationManager extends LazyLogging:

  /**
   * Requires store to be Some. A None throws inside setup, so the failure happens when the actor
   * starts and is handled by the outer supervisor, not by the caller of make.
   */
  def make(dataDir: Path, config: ConversationConfig, provider: CognitionProvider, executionConfig: ExecutionConfig, store: Option[ConversationStore]): Behavior[ConversationCommand] =
      // The whole manager restarts on failure, at most 5 times within one minute. Restarting runs
      // setup again, which spawns the cognition loop again.
      Behaviors.supervise(
        Behaviors.setup[ConversationCommand] { context =>
          // Unwrapped once per setup and shared by every message branch below.
          val conversationStore = store.getOrElse(
            throw new IllegalStateException("ConversationManager requires an existing ConversationStore")
          )
          // Passed to every artifact record this actor creates, both when persisting new
          // attachments and when cleaning up removed activities.
          val externalBaseUrl = executionConfig.externalBaseUrl

          // Spawn CognitionLoop actor (always LLM mode)
          val loopStrategy = SupervisorStrategy.restart
            .withLimit(maxNrOfRetries = 10, withinTimeRange = java.time.Duration.ofMinutes(5))
            .withLoggingEnabled(true)

          // The child gets its own restart policy of up to 10 restarts within 5 minutes, so its
          // failures are absorbed without restarting the manager. A supervised restart keeps the
          // same ActorRef, so cognitionLoopRef stays valid.
          val cognitionLoop = Behaviors.supervise(
            CognitionLoop.cognitionLoop(conversationStore, config, provider, executionConfig)
          ).onFailure(loopStrategy)

          // Spawned once per setup under a fixed child name. Every dispatch, stop and cue in this
          // behavior goes to this single reference.
          val cognitionLoopRef = context.spawn(cognitionLoop, "cognition-loop")
          logger.info("ConversationManager started (LLM mode, learning={})",
            LearningCoordinatorSingleton.getInstance.isDefined)

          // Each branch does its store and file work synchronously and returns Behaviors.same, so
          // commands are handled one at a time in arrival order.
          Behaviors.receiveMessage {
              case msg: ProcessChat =>
                // Reject chat if no LLM provider is configured
                if !UserConfigStore.isConfigured(dataDir) then
                  logger.warn("Rejecting chat for user {} — no LLM provider is configured", msg.publicKey)
                  msg.replyTo ! ChatFailure(
                    HeftyError.conversationAiProviderUnavailable()
                  )
                else
                  // Resolve or create conversation, add activity, dispatch to cognition loop
                  val result = for
                    // Resolution order: an explicit conversationId wins, then forceNew, then the
                    // session's active conversation. A forceNew of Some(true) alongside an id is
                    // ignored.
                    existing <- msg.request.conversationId match
                      // If the id is unknown, the store returns None and the None branch below
                      // creates a new conversation with a fresh id, not the requested one.
                      case Some(id) => conversationStore.findConversation(id)
                      case None if msg.request.forceNew.contains(true) => Success(None)
                      // Any forceNew value other than Some(true), including None, falls back to
                      // reusing the session's active conversation when there is one.
                      case None => conversationStore.findActiveConversation(msg.sessionId)

                    // Verify conversation ownership: prevent users from adding activities to other users' conversations
                    _ <- existing match
                      // A conversation owned by another key fails with the same wording as a
                      // missing one, so the reply does not reveal that it exists.
                      case Some(found) if found.publicKey != msg.publicKey =>
                        Failure(new Exception(s"Conversation not found or access denied"))
                      case _ => Success(())

                    conversation <- existing match
                      case Some(found) =>
                        // The in-memory copy is rebuilt with Active status so the dispatched
                        // conversation matches what was just written. updatedAt and the counters
                        // are carried over from the record that was read.
                        conversationStore.setConversationStatus(found.id, ConversationStatus.Active).map { _ =>
                          Conversation(
                            found.id, found.sessionId, found.publicKey, found.title,
                            ConversationStatus.Active, found.createdAt, found.updatedAt,
                            found.activityCount, found.tokenEstimate, found.usageStats, found.source
                          )
                        }
                      case None =>
                        val now = java.time.Instant.now()
                        // For example, a 60-character message gives its first 50 characters plus
                        // "..." (53 characters), while a message of exactly 50 characters is used
                        // unchanged.
                        val title = msg.request.message.take(50) + (if msg.request.message.length > 50 then "..." else "")
                        val created = Conversation(
                          id = TokenUtils.newUlid(),
                          sessionId = msg.sessionId,
                          publicKey = msg.publicKey,
                          title = title,
                          status = ConversationStatus.Active,
                          createdAt = now,
                          updatedAt = now,
                          activityCount = 0,
                          tokenEstimate = 0
                        )
                        // The directory is created only after the store save succeeds. A directory
                        // failure is only logged, and the new conversation is still returned.
                        conversationStore.saveConversation(created).map { _ =>
                          ConversationDirectories.createDirectory(dataDir, title, created.id) match
                            case Failure(e) =>
                              logger.warn("Failed to create conversation directory: {}", e.getMessage)
                            case _ =>
                          created
                        }
                    // Create activity with conversationId
                    activityId = TokenUtils.newUlid()
                    // Derived from title and id in the same way createDirectory uses them, so
                    // artifacts go into the conversation's own directory.
                    conversationPath = ConversationDirectories.conversationPath(dataDir, conversation.title, conversation.id)
                    // With no attachments, the empty list passes through and no artifact record is
                    // created for the activity.
                    persistedAttachments = if msg.request.attachments.isEmpty then msg.request.attachments else
                      // The record is keyed by the new activity id, which is why the id is
                      // generated before the Activity is built.
                      ArtifactPaths.createRecord(conversationPath, activityId, externalBaseUrl).persistAttachments(msg.request.attachments)
                    // Starts as Pending with no enrichment, context, loops or response. The
                    // cognition loop is expected to fill these in.
                    activity = Activity(
                      id = activityId,
                      conversationId = conversation.id,
                      input = ActivityInput("chat", None, Some(msg.request.message), persistedAttachments),
                      enrichment = None,
                      conversationContext = None,
                      reasoningLoops = Nil,
                      response = None,
                      status = ActivityStatus.Pending,
                      createdAt = java.time.Instant.now(),
                      completedAt = None
                    )
                    // The activity is saved before the count is incremented. If the increment
                    // fails, the saved activity remains, the caller gets ChatFailure, and nothing
                    // is dispatched.
                    _ <- conversationStore.saveActivity(activity)
                    _ <- conversationStore.incrementActivityCount(conversation.id)
                  yield (conversation, activity)

                  result match
                    case Success((conversation, activity)) =>
                      // Both log lines run inside the activity context so they are tagged with the
                      // new activity id.
                      ActivityContext.withActivityId(activity.id) {
                        logger.info("Created activity {} in conversation {}", activity.id, conversation.id)
                        logger.debug("Dispatching activity {} to cognition loop with priority {}, pinnedKnowledge={}",
                          activity.id, msg.priority, msg.pinnedKnowledgeIds.size)
                      }

                      // Dispatch to cognition loop
                      cognitionLoopRef ! ActivityMessages.ProcessActivity(
                        activity,
                        conversation,
                        msg.notifyRef,
                        msg.autonomous,
                        msg.userRoles,
                        msg.customRoleConfig,
                        msg.personaPreamble,
                        msg.personaProviderPreference,
                        msg.personaAllowedRiskLevel,
                        msg.priority,
                        msg.pinnedKnowledgeIds
                      )

                      // Replies as soon as dispatch is queued, with status "streaming" and empty
                      // text. The actual answer reaches the client through msg.notifyRef.
                      msg.replyTo ! ChatSuccess(
                        ChatResponse(activity.id, conversation.id, "streaming", "")
                      )
                    case Failure(e) =>
                      logger.error("Failed to process chat: {}", e.getMessage)
                      // Any failure in the chain, including the ownership check, is converted into
                      // a HeftyError for the reply.
                      msg.replyTo ! ChatFailure(ErrorCodec.toHeftyError(e))
                Behaviors.same

              case msg: CreateConversation =>
                // Unlike the chat path, a conversation created here starts Idle, and its title
                // falls back to "New Conversation" when none is given.
                val now = java.time.Instant.now()
                val title = msg.request.title.getOrElse("New Conversation")
                val conversation = Conversation(
                  id = TokenUtils.newUlid(),
                  sessionId = msg.sessionId,
                  publicKey = msg.publicKey,
                  title = title,
                  status = ConversationStatus.Idle,
                  createdAt = now,
                  updatedAt = now,
                  activityCount = 0,
                  tokenEstimate = 0
                )
                // As with chat, the directory is attempted only after a successful save, and a
                // directory failure does not change the success reply.
                conversationStore.saveConversation(conversation) match
                  case Success(_) =>
                    logger.info("Created conversation {}", conversation.id)
                    ConversationDirectories.createDirectory(dataDir, title, conversation.id) match
                      case Failure(e) =>
                        logger.warn("Failed to create conversation directory: {}", e.getMessage)
                      case _ =>
                    msg.replyTo ! CreateConversationSuccess(
                      ConversationCreateResponse(conversation.id, "idle")
                    )
                  case Failure(e) =>
                    logger.error("Failed to create conversation: {}", e.getMessage, e)
                    // Only store failures reach this branch, since directory errors are only
                    // logged above.
                    msg.replyTo ! CreateConversationStoreFailure(ErrorCodec.toHeftyError(e))
                Behaviors.same

              case msg: GetConversation =>
                val result = for
                  conversationOpt <- conversationStore.findConversation(msg.request.conversationId)
                  // The ownership filter collapses missing and foreign conversations into the same
                  // "Conversation not found" failure.
                  conversation <- conversationOpt
                    .filter(_.publicKey == msg.publicKey)
                    .toRight(new Exception("Conversation not found"))
                    .toTry
                  // Only up to config.maxRecentActivities activities are included in the summary.
                  activities <- conversationStore.listActivities(conversation.id, config.maxRecentActivities)
                yield ConversationGetResponse(
                  id = conversation.id,
                  title = conversation.title,
                  status = conversation.status,
                  activityCount = conversation.activityCount,
                  tokenEstimate = conversation.tokenEstimate,
                  createdAt = conversation.createdAt,
                  updatedAt = conversation.updatedAt,
                  recentActivities = activities.map(t => ActivitySummary(
                    t.id, t.status, t.createdAt)),
                  usageStats = conversation.usageStats
                )

                result match
                  case Success(response) => msg.replyTo ! GetConversationSuccess(response)
                  // Replies with the raw exception message rather than a HeftyError, as the other
                  // lookup-style branches below do.
                  case Failure(e) => msg.replyTo ! GetConversationFailure(e.getMessage)
                Behaviors.same

              case msg: ListConversations =>
                // Status text is matched case-insensitively against the enum names. An
                // unrecognised string becomes None, which lists conversations of every status
                // instead of failing.
                val status = msg.request.status.flatMap(s =>
                  ConversationStatus.values.find(_.toString.equalsIgnoreCase(s))
                )
                val result = for
                  // Defaults to a page of 20 starting at offset 0 when the request leaves them
                  // out.
                  list <- conversationStore.listConversations(
                    publicKey = msg.publicKey,
                    status = status,
                    limit = msg.request.limit.getOrElse(20),
                    offset = msg.request.offset.getOrElse(0)
                  )
                  // Counted with the same key and status filter as the page, so total describes
                  // all matches and not just this page.
                  total <- conversationStore.countConversations(msg.publicKey, status)
                yield ConversationListResponse(
                  conversations = list.map(conv => ConversationSummary(
                    id = conv.id,
                    title = conv.title,
                    status = conv.status,
                    activityCount = conv.activityCount,
                    updatedAt = conv.updatedAt
                  )),
                  total = total
                )

                result match
                  case Success(response) => msg.replyTo ! ListConversationsSuccess(response)
                  case Failure(e) =>
                    logger.error("Failed to list conversations: {}", e.getMessage, e)
                    msg.replyTo ! ListConversationsStoreFailure(ErrorCodec.toHeftyError(e))
                Behaviors.same

              case msg: ArchiveConversation =>
                val result = for
                  conversationOpt <- conversationStore.findConversation(msg.request.conversationId)
                  conversation <- conversationOpt
                    .filter(_.publicKey == msg.publicKey)
                    .toRight(new Exception("Conversation not found"))
                    .toTry
                  // Only the status changes. Activities and the directory are left in place.
                  _ <- conversationStore.setConversationStatus(conversation.id, ConversationStatus.Archived)
                yield ()

                result match
                  case Success(_) =>
                    logger.info("Archived conversation {}", msg.request.conversationId)
                    msg.replyTo ! ArchiveConversationSuccess
                  case Failure(e) =>
                    msg.replyTo ! ArchiveConversationFailure(e.getMessage)
                Behaviors.same

              case msg: DeleteConversation =>
                val result = for
                  conversationOpt <- conversationStore.findConversation(msg.conversationId)
                  conversation <- conversationOpt
                    .filter(_.publicKey == msg.publicKey)
                    .toRight(new Exception("Conversation not found"))
                    .toTry
                  // The store deletion returns the removed activities, and their count is used
                  // only for logging.
                  deleted <- conversationStore.deleteConversation(conversation.id)
                yield (conversation, deleted)

                result match
                  case Success((conversation, deleted)) =>
                    // The directory is removed after the store deletion, using the title read
                    // before deletion. A failure here is logged while the caller still gets
                    // success.
                    ConversationDirectories.deleteConversation(dataDir, conversation.title, msg.conversationId) match
                      case Failure(e) =>
                        logger.warn("Failed to delete conversation directory: {}", e.getMessage)
                      case _ =>
                    logger.info(s"Deleted conversation ${msg.conversationId} ({} activities)", deleted.size)
                    msg.replyTo ! DeleteConversationSuccess
                  case Failure(e) =>
                    msg.replyTo ! DeleteConversationFailure(e.getMessage)
                Behaviors.same

              case msg: ResumeConversation =>
                val result = for
                  conversationOpt <- conversationStore.findConversation(msg.conversationId)
                  conversation <- conversationOpt
                    .filter(_.publicKey == msg.publicKey)
                    .toRight(new Exception("Conversation not found"))
                    .toTry
                  // Resuming sets the conversation to Idle, not Active. Active is set only when an
                  // activity is dispatched.
                  _ <- conversationStore.setConversationStatus(conversation.id, ConversationStatus.Idle)
                yield ()

                result match
                  case Success(_) =>
                    logger.info("Resumed conversation {}", msg.conversationId)
                    msg.replyTo ! ResumeConversationSuccess
                  case Failure(e) =>
                    msg.replyTo ! ResumeConversationFailure(e.getMessage)
                Behaviors.same

              case msg: ListActivities =>
                val result = for
                  conversationOpt <- conversationStore.findConversation(msg.conversationId)
                  conversation <- conversationOpt
                    .filter(_.publicKey == msg.publicKey)
                    .toRight(new Exception("Conversation not found"))
                    .toTry
                  // Unlike GetConversation, this branch pages with the caller's limit and offset
                  // and also returns the conversation's usage stats.
                  activities <- conversationStore.listActivities(conversation.id, msg.limit, msg.offset)
                yield (activities, conversation.usageStats)

                result match
                  case Success((activities, usageStats)) => msg.replyTo ! ListActivitiesSuccess(activities, usageStats)
                  case Failure(e) => msg.replyTo ! ListActivitiesFailure(e.getMessage)
                Behaviors.same

              case msg: ResubmitActivity =>
                // Uses the same provider check as chat, so nothing is deleted when no provider is
                // configured.
                if !UserConfigStore.isConfigured(dataDir) then
                  logger.warn("Rejecting resubmit for user {} — no LLM provider is configured", msg.publicKey)
                  msg.replyTo ! ResubmitFailure(
                    HeftyError.conversationAiProviderUnavailable()
                  )
                else
                  val result = for
                    // A missing activity becomes a typed notFound error instead of an empty
                    // result.
                    activity <- conversationStore.findActivity(msg.activityId) match
                      case Success(Some(t)) => Success(t)
                      case Success(None) => Failure(HeftyError.notFound("Activity", msg.activityId))
                      case Failure(e) => Failure(e)
                    conversationOpt <- conversationStore.findConversation(activity.conversationId)
                    conversation <- conversationOpt match
                      // Unlike the other branches, a foreign conversation here yields
                      // accessDenied, distinct from notFound.
                      case Some(found) if found.publicKey == msg.publicKey => Success(found)
                      case Some(_) => Failure(HeftyError.accessDenied("Access denied"))
                      case None => Failure(HeftyError.notFound("Conversation", activity.conversationId))
                    // The full list is needed, not a page, because the steps below work on every
                    // activity from the target onward.
                    allActivities <- conversationStore.listAllActivities(conversation.id)
                    targetActivity = allActivities.find(_.id == activity.id)
                    _ <- targetActivity match
                      case None => Failure(HeftyError.notFound("Activity", activity.id))
                      case Some(_) => Success(())
                    // Keeps the target and everything after it in store order. For example,
                    // resubmitting B in [A, B, C, D] gives [B, C, D].
                    laterActivities = allActivities.dropWhile(_.id != activity.id)
                    // The target itself is included, so resubmitting an activity that is still
                    // Pending, Processing or Streaming is refused as well.
                    runningActivities = laterActivities.filter(t =>
                      t.status == ActivityStatus.Pending || t.status == ActivityStatus.Processing || t.status == ActivityStatus.Streaming
                    )
                    _ <- if runningActivities.nonEmpty then
                      Failure(HeftyError.activityStillRunning("This conversation has activities still running — stop them before resubmitting"))
                    else Success(())
                    // Attachment paths are captured before deletion, because the activity records
                    // are gone once deleteActivitiesAfter runs.
                    attachmentCache = laterActivities.map(q => (q.id, q.input.attachments))
                    // An empty deletion result is treated as the activity not being found. The
                    // later log subtracts one from the count, treating the resubmitted activity as
                    // one of the deleted.
                    deleted <- conversationStore.deleteActivitiesAfter(conversation.id, activity.id) match
                      case Success(d) if d.nonEmpty => Success(d)
                      case Success(_) => Failure(HeftyError.notFound("Activity", msg.activityId))
                      case Failure(e) => Failure(e)
                    _ = logger.debug("Purging artifacts of {} removed activities in conversation {}", deleted.size, conversation.id)
                    conversationPath = ConversationDirectories.conversationPath(dataDir, conversation.title, conversation.id)
                    // Artifact directories are cleaned for every id the store reports deleted.
                    _ = deleted.foreach(removedId => ArtifactPaths.createRecord(conversationPath, removedId, externalBaseUrl).cleanup())
                    _ = attachmentCache.foreach { case (removedId, attachments) =>
                      // The target's attachment files are kept because the replacement activity
                      // reuses them. In [B, C, D], only the files of C and D are deleted.
                      if removedId != activity.id then
                        attachments.foreach(_.sourcePath.foreach { path =>
                          // Each file is deleted independently, and a failure is logged at debug
                          // only, so the resubmit continues.
                          try Files.deleteIfExists(Path.of(path))
                          catch case e: Exception => logger.debug("Failed to delete attachment file {}: {}", path, e.getMessage)
                        })
                    }
                    _ <- conversationStore.setConversationStatus(conversation.id, ConversationStatus.Active)
                    // A local copy with Active status is used for dispatch, matching the status
                    // write just above.
                    updatedConversation = Conversation(
                      conversation.id, conversation.sessionId, conversation.publicKey, conversation.title,
                      ConversationStatus.Active, conversation.createdAt, conversation.updatedAt,
                      conversation.activityCount, conversation.tokenEstimate, conversation.usageStats, conversation.source
                    )
                    // The replacement gets a fresh id and the new message but carries the original
                    // activity's attachments.
                    newActivity = Activity(
                      id = TokenUtils.newUlid(),
                      conversationId = conversation.id,
                      input = ActivityInput("chat", None, Some(msg.message), activity.input.attachments),
                      enrichment = None,
                      conversationContext = None,
                      reasoningLoops = Nil,
                      response = None,
                      status = ActivityStatus.Pending,
                      createdAt = java.time.Instant.now(),
                      completedAt = None
                    )
                    _ <- conversationStore.saveActivity(newActivity)
                    _ <- conversationStore.incrementActivityCount(conversation.id)
                  yield (updatedConversation, newActivity, deleted)

                  result match
                    case Success((conversation, activity, deleted)) =>
                      ActivityContext.withActivityId(activity.id) {
                        logger.info("Resubmitting: replaced activity " + msg.activityId + " with " + activity.id + " in conversation " + conversation.id + " (removed " + (deleted.size - 1) + " later activities)")
                        logger.debug("Dispatching activity {} to cognition loop", activity.id)
                      }

                      // Dispatched as non-autonomous with no roles, role config, persona settings
                      // or pinned knowledge and with default priority. None of the original chat
                      // request's options are carried over.
                      cognitionLoopRef ! ActivityMessages.ProcessActivity(
                        activity,
                        conversation,
                        msg.notifyRef,
                        false,
                        Set.empty,
                        None,
                        None,
                        None,
                        priority = AccessPriority.Default,
                        pinnedKnowledgeIds = List.empty
                      )

                      msg.replyTo ! ResubmitSuccess(
                        ChatResponse(activity.id, conversation.id, "streaming", "")
                      )
                    case Failure(e) =>
                      logger.error("Failed to resubmit activity {}: {}", msg.activityId, e.getMessage, e)
                      msg.replyTo ! ResubmitFailure(ErrorCodec.toHeftyError(e))
                Behaviors.same

              case msg: GetActivity =>
                // Answers with plain strings, distinguishing a missing activity, a missing
                // conversation and access denied.
                conversationStore.findActivity(msg.activityId) match
                  case Success(Some(activity)) =>
                    conversationStore.findConversation(activity.conversationId) match
                      case Success(Some(conversation)) if conversation.publicKey == msg.publicKey =>
                        msg.replyTo ! GetActivitySuccess(activity)
                      case Success(Some(_)) =>
                        msg.replyTo ! GetActivityFailure("Access denied")
                      case Success(None) =>
                        msg.replyTo ! GetActivityFailure("Conversation not found")
                      case Failure(e) =>
                        msg.replyTo ! GetActivityFailure(e.getMessage)
                  case Success(None) =>
                    msg.replyTo ! GetActivityFailure("Activity not found")
                  case Failure(e) =>
                    msg.replyTo ! GetActivityFailure(e.getMessage)
                Behaviors.same

              case msg: RenameConversation =>
                val result = for
                  conversationOpt <- conversationStore.findConversation(msg.conversationId)
                  conversation <- conversationOpt
                    .filter(_.publicKey == msg.publicKey)
                    .toRight(new Exception("Conversation not found"))
                    .toTry
                  // Only the stored title is changed here, and the directory is renamed after this
                  // succeeds.
                  _ <- conversationStore.updateConversationTitle(conversation.id, msg.newTitle)
                yield conversation

                result match
                  case Success(conversation) =>
                    // Renamed by id and the new title. A failure is logged, and the rename still
                    // counts as successful.
                    ConversationDirectories.renameConversation(dataDir, conversation.id, msg.newTitle) match
                      case Failure(e) =>
                        logger.warn("Failed to rename conversation directory: {}", e.getMessage)
                      case _ =>
                    // Re-reads the conversation so the response carries the stored title and
                    // updatedAt after the update.
                    conversationStore.findConversation(msg.conversationId) match
                      case Success(Some(updatedConversation)) =>
                        conversationStore.listActivities(updatedConversation.id, config.maxRecentActivities) match
                          case Success(activities) =>
                            val response = ConversationGetResponse(
                              id = updatedConversation.id,
                              title = updatedConversation.title,
                              status = updatedConversation.status,
                              activityCount = updatedConversation.activityCount,
                              tokenEstimate = updatedConversation.tokenEstimate,
                              createdAt = updatedConversation.createdAt,
                              updatedAt = updatedConversation.updatedAt,
                              recentActivities = activities.map(t => ActivitySummary(
                                t.id, t.status, t.createdAt)),
                              usageStats = updatedConversation.usageStats
                            )
                            logger.info("Renamed conversation {} to '{}'", msg.conversationId, msg.newTitle)
                            msg.replyTo ! RenameConversationSuccess(response)
                          case Failure(e) =>
                            logger.warn("Failed to fetch recent activities after rename: {}", e.getMessage)
                            // The rename has already been stored even though this reply reports
                            // failure.
                            msg.replyTo ! RenameConversationFailure(e.getMessage)
                      case Success(None) =>
                        msg.replyTo ! RenameConversationFailure("Conversation not found after update")
                      case Failure(e) =>
                        msg.replyTo ! RenameConversationFailure(e.getMessage)
                  case Failure(e) =>
                    msg.replyTo ! RenameConversationFailure(e.getMessage)
                Behaviors.same

              case msg: StopActivity =>
                logger.info("Forwarding stop signal to cognition loop for activity {}", msg.activityId)
                // Forwarded without an ownership check here. The requester's key is passed along
                // with the stop request.
                cognitionLoopRef ! ActivityMessages.StopActivity(msg.activityId, msg.conversationId, msg.notifyRef, msg.requesterPublicKey)
                Behaviors.same

              case msg: InjectCue =>
                // Only the first 50 characters of the cue are logged, and the full cue is
                // forwarded.
                logger.info("Forwarding cue to cognition loop for activity {}: {}", msg.activityId, msg.cue.take(50))
                cognitionLoopRef ! ActivityMessages.InjectCue(msg.activityId, msg.conversationId, msg.cue, msg.notifyRef, msg.requesterPublicKey)
                Behaviors.same

              // Any other command is ignored, and the actor keeps running.
              case _ =>
                Behaviors.same
          }
        }
      )
        .onFailure(
          SupervisorStrategy.restart
            .withLimit(maxNrOfRetries = 5, withinTimeRange = java.time.Duration.ofMinutes(1))
            .withLoggingEnabled(true)
        )
