/*
 * Runs a manager actor that owns one child actor per bridge type. At setup it loads each bridge's
 * saved config and starts the ones marked enabled. Its message loop then starts, stops,
 * reconfigures and tests bridges, and reports their status. Three mutable maps in the setup
 * closure (running refs, cached configs and last start errors) are shared by every handler and
 * changed only while handling messages. Each child is supervised with a bounded restart policy and
 * watched, so its death comes back as BridgeTerminated. Reconfiguring stops a bridge and starts it
 * again through a keyed timer after a fixed delay.
 */
package unnamed

import java.nio.file.Path
import java.time.Duration as JDuration
import com.typesafe.scalalogging.LazyLogging
import org.apache.pekko.actor.typed.{ActorRef, ActorSystem, Behavior, SupervisorStrategy}
import org.apache.pekko.actor.typed.scaladsl.{ActorContext, Behaviors}

import scala.concurrent.ExecutionContext
import scala.concurrent.duration.DurationInt

object BridgeManager extends LazyLogging:

  export BridgeProtocol.*

  /**
   * Seconds between stopping a bridge for reconfiguration and the DelayedStart that starts it
   * again.
   */
  private val ReconfigureDelaySeconds = 3

  def make(env: BridgeEnv, list: List[Bridge], path: Path): Behavior[BridgeCommand] =
    Behaviors.setup[BridgeCommand] { context =>
      Behaviors.withTimers[BridgeCommand] { scheduler =>
        // Bridge lookup by type; if two entries share a type, toMap keeps the later one.
        val map = list.map(r => r.bridgeType -> r).toMap
        var bridges = Map.empty[String, ActorRef[ActivityEvent]]
        var configs = Map.empty[String, Map[String, String]]
        var errors = Map.empty[String, String]

        // Copy of env whose managerRef points at this actor, so every bridge built from it can
        // reach the manager.
        val bridgeEnv = BridgeEnv(
            conversationManager = env.conversationManager,
            sessionManager = env.sessionManager,
            conversationStore = env.conversationStore,
            dataDir = env.dataDir,
            externalBaseUrl = env.externalBaseUrl,
            initiativeManager = env.initiativeManager,
            managerRef = Some(context.self),
            googleOAuthConfig = env.googleOAuthConfig
          )

        given system: ActorSystem[Nothing] = context.system
        // Needed by recover and foreach on the connection-test futures.
        given ec: ExecutionContext = context.executionContext

        def startBridge(apiBridge: Bridge, config: Map[String, String]): Unit =
          try
            val name = apiBridge.bridgeType
            // Only the email bridge receives the Google client credentials and token endpoint, and
            // only when the credentials are present.
            val enrichedConfig = if name == "email" then
              bridgeEnv.googleOAuthConfig match
                case Some(g) if g.hasCredentials =>
                  config ++ Map("_google-client-id" -> g.clientId, "_google-client-secret" -> g.clientSecret,
                    "_google-token-endpoint" -> g.tokenEndpoint)
                case _ => config
            else config
            // A child that fails more than 5 times within 5 minutes is stopped rather than
            // restarted, and the watch then reports it as terminated.
            val behavior = Behaviors.supervise(apiBridge.createBehavior(enrichedConfig, bridgeEnv)).onFailure(
              SupervisorStrategy.restart.withLimit(5, JDuration.ofMinutes(5)).withLoggingEnabled(true)
            )
            // The nanoTime suffix keeps child names unique, so a new instance can be spawned while
            // an earlier one of the same type is still shutting down.
            val ref = context.spawn(behavior, s"bridge-$name-${System.nanoTime()}")
            // The termination message carries this ref so a late death of a replaced instance can
            // be told apart from the current one.
            context.watchWith(ref, BridgeTerminated(name, ref))
            ref ! unnamed.StartBridge
            // The maps change only after createBehavior and spawn succeed. If either throws, the
            // catch records the message and the bridge stays out of the running map.
            bridges = bridges + (name -> ref)
            errors = errors - name
            logger.debug(s"Bridge '$name' started")
          catch
            case ex: Exception =>
              errors = errors + (apiBridge.bridgeType -> ex.getMessage)
              logger.error(s"Failed to start bridge '${apiBridge.bridgeType}': ${ex.getMessage}")

        def stopBridge(name: String): Unit =
          // An unknown or already stopped name does nothing. Removing the entry here makes the
          // watch's later BridgeTerminated fall into the stale case, so a requested stop records
          // no error.
          bridges.get(name).foreach { ref =>
            ref ! unnamed.StopBridge
            bridges = bridges - name
          }

        // Auto-start previously enabled bridges
        list.foreach { r =>
          val cfg = BridgeConfigService.loadBridgeConfig(path, r.bridgeType)
          configs = configs + (r.bridgeType -> cfg)
          // A missing key counts as disabled, and "TRUE" or "True" count as enabled.
          if cfg.getOrElse("enabled", "false").toLowerCase == "true" then
            startBridge(r, cfg)
        }

        Behaviors.receiveMessage {
          case StartBridge(channelType) =>
            map.get(channelType) match
              case None =>
                logger.debug(s"Unknown bridge type: $channelType")
              case Some(apiBridge) =>
                if bridges.contains(channelType) then
                  logger.debug(s"Bridge '$channelType' is already running")
                else
                  // Uses the cached config when one exists and otherwise reads it from disk,
                  // without caching the result.
                  val cfg = configs.getOrElse(channelType, BridgeConfigService.loadBridgeConfig(path, apiBridge.bridgeType))
                  startBridge(apiBridge, cfg)
            Behaviors.same

          case StopBridge(channelType) =>
            stopBridge(channelType)
            logger.debug(s"Bridge '$channelType' stopped")
            Behaviors.same

          case ReconfigureBridge(channelType, config) =>
            stopBridge(channelType)
            // Cancelling the pending timer means only the last config wins: two reconfigures
            // within 3 seconds lead to a single start with the second config.
            scheduler.cancel(s"restart-$channelType")
            configs = configs + (channelType -> config)
            val enabled = config.getOrElse("enabled", "false").toLowerCase == "true"
            if enabled then
              logger.debug(s"Bridge '$channelType' stopped, will restart in ${ReconfigureDelaySeconds}s")
              scheduler.startSingleTimer(
                s"restart-$channelType",
                DelayedStart(channelType, config),
                ReconfigureDelaySeconds.seconds
              )
            else
              logger.debug(s"Bridge '$channelType' disabled")
            Behaviors.same

          case DelayedStart(channelType, config) =>
            // Skips the start if the bridge was already started during the delay, for example by a
            // StartBridge.
            if !bridges.contains(channelType) then
              map.get(channelType).foreach(r => startBridge(r, config))
            Behaviors.same

          case TestConnection(channelType, config, replyTo) =>
            map.get(channelType) match
              case None =>
                val result = BridgeTestResult(false, s"Unknown bridge type: $channelType")
                replyTo ! TestConnectionResponse(result)
              case Some(apiBridge) =>
                // The test runs as a future off the actor. A failed future is turned into a
                // negative result, and the reply is sent from the callback, which touches only
                // replyTo.
                apiBridge.testBridge(config).recover { case ex =>
                  BridgeTestResult(false, s"Connection test failed: ${ex.getMessage}")
                }.foreach { result =>
                  replyTo ! TestConnectionResponse(result)
                }
            Behaviors.same

          case TestConnectionGroup(channelType, config, group, replyTo) =>
            map.get(channelType) match
              case None =>
                val result = BridgeTestResult(false, s"Unknown bridge type: $channelType")
                replyTo ! TestConnectionGroupResponse(result, group)
              case Some(apiBridge) =>
                apiBridge.testGroup(config, group).recover { case ex =>
                  BridgeTestResult(false, s"Group test failed: ${ex.getMessage}")
                }.foreach { result =>
                  replyTo ! TestConnectionGroupResponse(result, group)
                }
            Behaviors.same

          case GetStatus(replyTo) =>
            // Lists every known type, running or not, in the lookup map's order.
            val list = map.values.map { r =>
              val config = configs.getOrElse(r.bridgeType, BridgeConfigService.loadBridgeConfig(path, r.bridgeType))
              val enabled = config.getOrElse("enabled", "false").toLowerCase == "true"
              BridgeStatus(
                  channelType = r.bridgeType,
                  displayName = r.displayName,
                  enabled = enabled,
                  running = bridges.contains(r.bridgeType),
                  error = errors.get(r.bridgeType),
                  configFields = r.configFields,
                  config = config
                )
            }.toList
            replyTo ! StatusResponse(list)
            Behaviors.same

          case BridgeStoppedGracefully(channelType, reason) =>
            bridges.get(channelType) match
              case Some(_) =>
                // Unlike an unexpected termination, a graceful stop also clears any earlier error.
                bridges = bridges - channelType
                errors = errors - channelType
                logger.debug(s"Bridge '$channelType' stopped gracefully: $reason")
              case None =>
                logger.debug(s"Ignoring BridgeStoppedGracefully for already-removed bridge '$channelType'")
            Behaviors.same

          case BridgeTerminated(channelType, ref) =>
            bridges.get(channelType) match
              // Only the ref currently registered for the type counts. A termination of an older
              // instance after a newer one started is ignored.
              case Some(running) if running == ref =>
                bridges = bridges - channelType
                errors = errors + (channelType -> "Bridge actor terminated unexpectedly")
                logger.error(s"Bridge '$channelType' terminated unexpectedly")
              case _ =>
                logger.debug(s"Ignoring stale BridgeTerminated for '$channelType'")
            Behaviors.same
        }
      }
    }
