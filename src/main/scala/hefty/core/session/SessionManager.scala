/*
 * Runs one actor that handles all session, login, account and user-administration commands against
 * a SessionStore, one message at a time. apply loads every user's instructions once, starts a
 * one-minute Sweep timer and hands off to Manager.behavior, whose message loop passes each command
 * to a private helper and sends back that helper's result. The instructions map is the only state
 * carried from one message to the next: SetInstructions and DeleteUser replace it by returning a
 * new behavior, and all other commands keep Behaviors.same. Every login path, first-user setup
 * included, ends in openSession, which enforces the session limits and issues the token. validate,
 * refresh and Logout later find the session by the hash of that token.
 */
package hefty.core.session

import com.typesafe.scalalogging.LazyLogging
import hefty.core.common.HeftyError
import org.apache.pekko.actor.typed.{ActorRef, Behavior}
import org.apache.pekko.actor.typed.scaladsl.Behaviors
import unnamed.*

import java.nio.file.{Path, Paths}
import java.security.{KeyFactory, Signature}
import java.security.spec.X509EncodedKeySpec
import java.time.Instant
import java.util.Base64
import scala.concurrent.duration.*
import scala.util.{Failure, Success, Try}

/**
 * Owns sessions, users and their per-user data: challenge and password login, first-user setup,
 * session validation, refresh and logout, the admin user and custom role operations, and the
 * account profile, settings, instructions and usage stats. Every reply goes to the replyTo of
 * the command; the SQLite work is done by [[SessionStore]].
 */
object SessionManager extends LazyLogging:

  /**
   * Root of every message the actor accepts. The sealed result trait after each command is the
   * type of its reply. Sweep is private to this object, so only the timer started in apply sends
   * it.
   */
  sealed trait Command

  // ── Challenge / key-pair authentication ──

  final case class CreateChallenge(replyTo: ActorRef[CreateChallengeResult]) extends Command
  /**
   * A challenge reaches the caller only after saveChallenge succeeded, because authenticate later
   * finds it in the store, not in memory.
   */
  sealed trait CreateChallengeResult
  final case class ChallengeResponse(challenge: Challenge) extends CreateChallengeResult
  final case class ChallengeFailure(reason: String) extends CreateChallengeResult

  /**
   * The request carries the challenge, the Base64 public key, the Base64 signature and an optional
   * display name. A new identity takes that display name only when it is first created.
   */
  final case class Authenticate(request: AuthenticateRequest, replyTo: ActorRef[AuthenticateResult]) extends Command
  /** Passwordless login as the local admin; single-user mode only. */
  final case class AutoLogin(replyTo: ActorRef[AuthenticateResult]) extends Command
  /**
   * Success carries a token. The policy refusal comes only from the multi-user checks in
   * authenticate and autoLogin. Every other problem becomes a plain message, such as an expired
   * challenge, a bad signature, an inactive account, the session limit or a storage error.
   */
  sealed trait AuthenticateResult
  final case class AuthenticateSuccess(response: AuthenticateResponse) extends AuthenticateResult
  /** The request is refused by policy (multi-user mode), answered with 403. */
  final case class AuthenticatePolicyFailure(error: HeftyError) extends AuthenticateResult
  final case class AuthenticateFailure(reason: String) extends AuthenticateResult

  // ── Password login and first-user setup ──

  final case class AuthenticatePassword(username: String, password: String, replyTo: ActorRef[AuthenticatePasswordResult])
      extends Command
  /**
   * A missing user, a user without a password hash and a wrong password all produce the same
   * failure text, so the reply does not show whether the username exists.
   */
  sealed trait AuthenticatePasswordResult
  final case class AuthenticatePasswordSuccess(response: AuthenticateResponse) extends AuthenticatePasswordResult
  final case class AuthenticatePasswordFailure(reason: String) extends AuthenticatePasswordResult

  final case class GetAuthMode(replyTo: ActorRef[AuthModeResult]) extends Command
  sealed trait AuthModeResult
  /**
   * mode and methods depend only on multiUserEnabled. setupRequired is true only when the store
   * counts zero identities, and false when the count itself fails.
   */
  final case class AuthModeResponse(mode: String, methods: List[String], setupRequired: Boolean, minPasswordLength: Int)
      extends AuthModeResult

  /**
   * Creates the first owner from a username and password. It is refused once any identity exists,
   * whether that identity came from a key pair, auto-login or password.
   */
  final case class InitialSetup(request: SetupRequest, replyTo: ActorRef[InitialSetupResult]) extends Command
  sealed trait InitialSetupResult
  final case class InitialSetupSuccess(response: AuthenticateResponse) extends InitialSetupResult
  final case class InitialSetupFailure(reason: String) extends InitialSetupResult

  // ── Session lifecycle ──

  final case class ValidateSession(token: String, replyTo: ActorRef[ValidateResult]) extends Command
  sealed trait ValidateResult
  /**
   * The session comes back with lastActivityAt set to the time of this validation, the same time
   * that was written with extendSession.
   */
  final case class SessionValid(session: Session, identity: Identity) extends ValidateResult
  case object SessionInvalid extends ValidateResult

  /**
   * Takes the current token. On success the session's stored hash is replaced, so the old token no
   * longer finds it.
   */
  final case class Refresh(token: String, replyTo: ActorRef[RefreshResult]) extends Command
  sealed trait RefreshResult
  final case class RefreshSuccess(response: RefreshResponse) extends RefreshResult
  final case class RefreshFailure(reason: String) extends RefreshResult

  /**
   * Marks the session of the token Revoked. A token that matches no session is reported as a
   * failure, not ignored.
   */
  final case class Logout(token: String, replyTo: ActorRef[LogoutResult]) extends Command
  sealed trait LogoutResult
  case object LogoutSuccess extends LogoutResult
  final case class LogoutFailure(reason: String) extends LogoutResult

  // ── Roles ──

  final case class GetUserRoles(publicKey: String, replyTo: ActorRef[GetUserRolesResult]) extends Command
  /**
   * Answered from the identity row plus its custom role. A customRoleId that points to no stored
   * role gives customRoleConfig None, not a failure.
   */
  sealed trait GetUserRolesResult
  /** The user's built-in roles, the config of their custom role if any, and their priority. */
  final case class GetUserRolesSuccess(roles: Set[Role], customRoleConfig: Option[CustomRoleConfig], priority: Int)
      extends GetUserRolesResult
  final case class GetUserRolesFailure(reason: String) extends GetUserRolesResult

  // ── Account: profile, settings, instructions, display name, usage, password ──

  final case class UpdateProfile(publicKey: String, displayName: Option[String], replyTo: ActorRef[UpdateProfileResult])
      extends Command
  /**
   * A displayName that is None, or blank after trimming, clears the stored name.
   */
  sealed trait UpdateProfileResult
  final case class UpdateProfileSuccess(profile: IdentityInfo) extends UpdateProfileResult
  final case class UpdateProfileFailure(error: String) extends UpdateProfileResult

  final case class GetUserSettings(publicKey: String, replyTo: ActorRef[GetUserSettingsResult]) extends Command
  sealed trait GetUserSettingsResult
  final case class GetUserSettingsSuccess(settings: Map[String, String]) extends GetUserSettingsResult
  final case class GetUserSettingsFailure(error: String) extends GetUserSettingsResult

  /**
   * A key that starts with "account." links an external account under the rest of the key, so
   * "account.discord" checks the field "discord". A non-blank value that another user already
   * linked is refused before anything is saved.
   */
  final case class SetUserSetting(publicKey: String, key: String, value: String, replyTo: ActorRef[SetUserSettingResult])
      extends Command
  sealed trait SetUserSettingResult
  case object SetUserSettingSuccess extends SetUserSettingResult
  final case class SetUserSettingFailure(error: String) extends SetUserSettingResult

  final case class DeleteUserSetting(publicKey: String, key: String, replyTo: ActorRef[DeleteUserSettingResult])
      extends Command
  sealed trait DeleteUserSettingResult
  case object DeleteUserSettingSuccess extends DeleteUserSettingResult
  final case class DeleteUserSettingFailure(error: String) extends DeleteUserSettingResult

  /** Resolves the user who linked the account `value` under account field `field` (e.g. "discord"). */
  final case class ResolveByAccount(field: String, value: String, replyTo: ActorRef[ResolveByAccountResult]) extends Command
  /**
   * NotFound means the lookup succeeded and no user linked that value. Failure means the store
   * lookup itself failed.
   */
  sealed trait ResolveByAccountResult
  final case class ResolveByAccountSuccess(publicKey: String) extends ResolveByAccountResult
  case object ResolveByAccountNotFound extends ResolveByAccountResult
  final case class ResolveByAccountFailure(error: String) extends ResolveByAccountResult

  /** Instructions are answered from the in-memory cache loaded at start. */
  final case class GetCachedInstructions(publicKey: String, replyTo: ActorRef[GetInstructionsResult]) extends Command
  /**
   * Always answered with success from the cache. A user without instructions gets None.
   */
  sealed trait GetInstructionsResult
  final case class GetInstructionsSuccess(instructions: Option[String]) extends GetInstructionsResult
  final case class GetInstructionsFailure(error: String) extends GetInstructionsResult

  final case class SetInstructions(publicKey: String, instructions: String, replyTo: ActorRef[SetInstructionsResult])
      extends Command
  sealed trait SetInstructionsResult
  case object SetInstructionsSuccess extends SetInstructionsResult
  final case class SetInstructionsFailure(error: String) extends SetInstructionsResult

  final case class GetDisplayName(publicKey: String, replyTo: ActorRef[GetDisplayNameResult]) extends Command
  sealed trait GetDisplayNameResult
  final case class GetDisplayNameSuccess(displayName: Option[String]) extends GetDisplayNameResult

  final case class GetUserUsageStats(publicKey: String, replyTo: ActorRef[GetUserUsageStatsResult]) extends Command
  sealed trait GetUserUsageStatsResult
  /**
   * activityCount is the second value loadUsageStats returns, next to the summed usage.
   */
  final case class GetUserUsageStatsSuccess(stats: UsageStats, activityCount: Int) extends GetUserUsageStatsResult
  final case class GetUserUsageStatsFailure(error: String) extends GetUserUsageStatsResult

  /** Adds an activity's usage to the user's totals; `success` also counts the activity. No reply. */
  final case class AddUserUsageStats(publicKey: String, usage: UsageStats, success: Boolean) extends Command

  /**
   * The current password must verify before the new password's length is checked. A wrong current
   * password is reported first, even when the new one is also too short.
   */
  final case class ChangeOwnPassword(
    publicKey: String,
    currentPassword: String,
    newPassword: String,
    replyTo: ActorRef[ChangeOwnPasswordResult]
  ) extends Command
  sealed trait ChangeOwnPasswordResult
  case object ChangeOwnPasswordSuccess extends ChangeOwnPasswordResult
  final case class ChangeOwnPasswordFailure(error: String) extends ChangeOwnPasswordResult

  // ── Agent profile ──

  final case class GetAgentName(replyTo: ActorRef[GetAgentNameResult]) extends Command
  sealed trait GetAgentNameResult
  /**
   * An empty stored name is reported as None, the same as a missing one.
   */
  final case class GetAgentNameSuccess(name: Option[String]) extends GetAgentNameResult

  final case class GetAgentProfile(replyTo: ActorRef[GetAgentProfileResult]) extends Command
  sealed trait GetAgentProfileResult
  final case class GetAgentProfileSuccess(profile: Map[String, String]) extends GetAgentProfileResult
  final case class GetAgentProfileFailure(error: String) extends GetAgentProfileResult

  /**
   * An empty value deletes the field. After a successful change, the whole profile is written
   * again under dataDir.
   */
  final case class SetAgentProfileValue(key: String, value: String, replyTo: ActorRef[SetAgentProfileResult]) extends Command
  sealed trait SetAgentProfileResult
  case object SetAgentProfileSuccess extends SetAgentProfileResult
  final case class SetAgentProfileFailure(error: String) extends SetAgentProfileResult

  // ── Admin: users (the first field is always the caller's own public key) ──

  final case class CreateUser(
    callerKey: String,
    username: String,
    displayName: Option[String],
    password: String,
    roles: Set[Role],
    replyTo: ActorRef[CreateUserResult],
    priority: Option[Int]
  ) extends Command
  /**
   * Denied is a permission refusal. StoreFailure wraps a storage exception. Failure covers invalid
   * input (username, password length, priority) and a taken username.
   */
  sealed trait CreateUserResult
  final case class CreateUserSuccess(user: UserInfoResponse) extends CreateUserResult
  final case class CreateUserDenied(error: HeftyError) extends CreateUserResult
  final case class CreateUserStoreFailure(error: HeftyError) extends CreateUserResult
  final case class CreateUserFailure(error: HeftyError) extends CreateUserResult

  /**
   * limit None falls back to DefaultUserListLimit. offset is passed to the store unchanged.
   * callerKey is not read by the handler.
   */
  final case class ListUsers(callerKey: String, replyTo: ActorRef[ListUsersResult], limit: Option[Int], offset: Int)
      extends Command
  sealed trait ListUsersResult
  final case class ListUsersSuccess(users: UserListResponse) extends ListUsersResult
  final case class ListUsersStoreFailure(error: HeftyError) extends ListUsersResult

  final case class GetUser(callerKey: String, publicKey: String, replyTo: ActorRef[GetUserResult]) extends Command
  sealed trait GetUserResult
  final case class GetUserSuccess(user: UserInfoResponse) extends GetUserResult
  case object GetUserNotFound extends GetUserResult
  final case class GetUserStoreFailure(error: HeftyError) extends GetUserResult

  /**
   * The doubled Options tell apart leaving a field alone (None), clearing it (Some(None)) and
   * setting it (Some(Some(x))). roles and priority use a single Option: None keeps the stored
   * value.
   */
  final case class UpdateUser(
    callerKey: String,
    publicKey: String,
    displayName: Option[Option[String]],
    roles: Option[Set[Role]],
    customRoleId: Option[Option[String]],
    replyTo: ActorRef[UpdateUserResult],
    priority: Option[Int]
  ) extends Command
  sealed trait UpdateUserResult
  final case class UpdateUserSuccess(user: UserInfoResponse) extends UpdateUserResult
  final case class UpdateUserDenied(error: HeftyError) extends UpdateUserResult
  case object UpdateUserNotFound extends UpdateUserResult
  final case class UpdateUserStoreFailure(error: HeftyError) extends UpdateUserResult
  final case class UpdateUserFailure(error: HeftyError) extends UpdateUserResult

  final case class UpdateUserPassword(callerKey: String, publicKey: String, password: String, replyTo: ActorRef[UpdateUserPasswordResult])
      extends Command
  sealed trait UpdateUserPasswordResult
  case object UpdateUserPasswordSuccess extends UpdateUserPasswordResult
  final case class UpdateUserPasswordDenied(error: HeftyError) extends UpdateUserPasswordResult
  case object UpdateUserPasswordNotFound extends UpdateUserPasswordResult
  final case class UpdateUserPasswordStoreFailure(error: HeftyError) extends UpdateUserPasswordResult
  final case class UpdateUserPasswordFailure(error: HeftyError) extends UpdateUserPasswordResult

  /**
   * Only the Active status leaves a user's sessions alone. Any other status also expires all of
   * that user's open sessions.
   */
  final case class UpdateUserStatus(callerKey: String, publicKey: String, status: IdentityStatus, replyTo: ActorRef[UpdateUserStatusResult])
      extends Command
  sealed trait UpdateUserStatusResult
  case object UpdateUserStatusSuccess extends UpdateUserStatusResult
  final case class UpdateUserStatusDenied(error: HeftyError) extends UpdateUserStatusResult
  case object UpdateUserStatusNotFound extends UpdateUserStatusResult
  final case class UpdateUserStatusStoreFailure(error: HeftyError) extends UpdateUserStatusResult
  final case class UpdateUserStatusFailure(error: HeftyError) extends UpdateUserStatusResult

  /**
   * The reply comes with a new instructions cache that no longer holds the deleted user's entry.
   */
  final case class DeleteUser(callerKey: String, publicKey: String, replyTo: ActorRef[DeleteUserResult]) extends Command
  sealed trait DeleteUserResult
  case object DeleteUserSuccess extends DeleteUserResult
  final case class DeleteUserDenied(error: HeftyError) extends DeleteUserResult
  case object DeleteUserNotFound extends DeleteUserResult
  final case class DeleteUserStoreFailure(error: HeftyError) extends DeleteUserResult
  final case class DeleteUserFailure(error: HeftyError) extends DeleteUserResult

  // ── Admin: custom roles (the first field is the caller's own public key) ──

  final case class CreateCustomRole(
    callerKey: String,
    name: String,
    description: String,
    config: CustomRoleConfig,
    replyTo: ActorRef[CreateCustomRoleResult]
  ) extends Command
  /**
   * Conflict means another role already has the name. Failure carries a validation message from
   * RoleConfigValidator. StoreFailure wraps a storage exception.
   */
  sealed trait CreateCustomRoleResult
  final case class CreateCustomRoleSuccess(role: CustomRole) extends CreateCustomRoleResult
  final case class CreateCustomRoleConflict(message: String) extends CreateCustomRoleResult
  final case class CreateCustomRoleStoreFailure(error: HeftyError) extends CreateCustomRoleResult
  final case class CreateCustomRoleFailure(message: String) extends CreateCustomRoleResult

  final case class ListCustomRoles(callerKey: String, replyTo: ActorRef[ListCustomRolesResult]) extends Command
  sealed trait ListCustomRolesResult
  final case class ListCustomRolesSuccess(roles: List[CustomRole]) extends ListCustomRolesResult
  final case class ListCustomRolesStoreFailure(error: HeftyError) extends ListCustomRolesResult

  final case class GetCustomRole(callerKey: String, id: String, replyTo: ActorRef[GetCustomRoleResult]) extends Command
  sealed trait GetCustomRoleResult
  final case class GetCustomRoleSuccess(role: CustomRole) extends GetCustomRoleResult
  case object GetCustomRoleNotFound extends GetCustomRoleResult
  final case class GetCustomRoleStoreFailure(error: HeftyError) extends GetCustomRoleResult

  /** `name` and `description` replace the stored ones when given; the request's policy fields are merged. */
  final case class UpdateCustomRole(
    callerKey: String,
    id: String,
    name: Option[String],
    description: Option[String],
    request: UpdateCustomRoleRequest,
    replyTo: ActorRef[UpdateCustomRoleResult]
  ) extends Command
  sealed trait UpdateCustomRoleResult
  final case class UpdateCustomRoleSuccess(role: CustomRole) extends UpdateCustomRoleResult
  case object UpdateCustomRoleNotFound extends UpdateCustomRoleResult
  final case class UpdateCustomRoleConflict(message: String) extends UpdateCustomRoleResult
  final case class UpdateCustomRoleStoreFailure(error: HeftyError) extends UpdateCustomRoleResult
  final case class UpdateCustomRoleFailure(message: String) extends UpdateCustomRoleResult

  /**
   * Failure is returned while any identity still has the role assigned. The message gives the
   * number of such users.
   */
  final case class DeleteCustomRole(callerKey: String, id: String, replyTo: ActorRef[DeleteCustomRoleResult]) extends Command
  sealed trait DeleteCustomRoleResult
  case object DeleteCustomRoleSuccess extends DeleteCustomRoleResult
  case object DeleteCustomRoleNotFound extends DeleteCustomRoleResult
  final case class DeleteCustomRoleStoreFailure(error: HeftyError) extends DeleteCustomRoleResult
  final case class DeleteCustomRoleFailure(message: String) extends DeleteCustomRoleResult

  /** Periodic sweep of expired sessions and challenges. */
  private case object Sweep extends Command

  /** The identity AutoLogin signs in as in single-user mode. */
  private val LocalAdminKey = "local-admin"
  /**
   * Agent profile key read by GetAgentName.
   */
  private val AgentNameKey  = "name"
  /**
   * Profile key whose value is also written out as an image file through AgentProfile.saveAvatar.
   */
  private val AvatarKey     = "avatar"
  /**
   * Setting keys with this prefix go through the account-uniqueness check in SetUserSetting.
   */
  private val AccountPrefix = "account."
  /**
   * Page size for ListUsers when the request gives no limit.
   */
  private val DefaultUserListLimit = 50
  /**
   * Upper bound for a user's priority; priorityProblem accepts 1 to 100 inclusive.
   */
  private val MaxPriority   = 100

  /**
   * @param store  the session store on the shared database pool
   * @param config the whole configuration: its session part, dataDir (where the agent and user
   *               profile snapshots are written) and the public URL of the HTTP server
   */
  def apply(store: SessionStore, config: HeftyConfig): Behavior[Command] =
    // setup allocates nothing here. It only nests the timer scheduler so that Sweep can be
    // scheduled before the first message.
    Behaviors.setup { _ =>
      Behaviors.withTimers { timers =>
        // With a fixed delay, each sweep starts one minute after the previous message was handled,
        // so sweeps cannot pile up behind a slow store.
        timers.startTimerWithFixedDelay(Sweep, 1.minute)
        // Instructions are read only here. After this point GetCachedInstructions never touches
        // the store, so instructions written to the store by other code are not seen until
        // restart.
        val instructions = store.loadAllUserInstructions() match
          case Success(all) => all
          // A failed load does not stop the actor. It starts with an empty cache, and users get no
          // instructions until they save new ones.
          case Failure(e) =>
            logger.warn("Failed to load user instructions: {}", e.getMessage)
            Map.empty[String, String]
        new Manager(store, config).behavior(instructions)
      }
    }

  /**
   * Holds the helpers and the per-actor state that does not change through behavior: the config
   * sections, the data directory and the login-attempt tracker.
   */
  private final class Manager(store: SessionStore, config: HeftyConfig):
    private val sessionConfig = config.session
    private val dataDir: Path = Paths.get(config.dataDir)
    /**
     * Built with a limit of 5 and a window of 15 minutes. It lives in memory in this Manager, so
     * its counts start empty after every restart.
     */
    private val loginAttempts = LoginAttemptTracker(5, java.time.Duration.ofMinutes(15))

    def behavior(instructions: Map[String, String]): Behavior[Command] =
      Behaviors.receiveMessage {
        // The Try results are dropped, so a failed sweep is simply retried on the next tick.
        case Sweep =>
          store.expireStaleSessions()
          store.deleteExpiredChallenges()
          Behaviors.same

        case CreateChallenge(replyTo) =>
          // The challenge is a fresh hex token that expires challengeExpirySeconds from now. For
          // example, with 60 seconds a challenge made at t is refused in authenticate from t+60
          // on.
          val challenge = Challenge(TokenUtils.generateHexToken(), Instant.now().plusSeconds(sessionConfig.challengeExpirySeconds))
          store.saveChallenge(challenge.challenge, challenge.expiresAt) match
            case Success(_) => replyTo ! ChallengeResponse(challenge)
            case Failure(e) => replyTo ! ChallengeFailure(e.getMessage)
          Behaviors.same

        case Authenticate(request, replyTo) =>
          replyTo ! authenticate(request)
          Behaviors.same

        case AutoLogin(replyTo) =>
          replyTo ! autoLogin()
          Behaviors.same

        case AuthenticatePassword(username, password, replyTo) =>
          replyTo ! passwordLogin(username, password)
          Behaviors.same

        case GetAuthMode(replyTo) =>
          // A failed count gives false, so a store outage never offers the setup form.
          val needsSetup = store.countIdentities().map(_ == 0).getOrElse(false)
          val (mode, methods) =
            // Multi-user mode allows only password login. authenticate and autoLogin refuse there,
            // which matches the methods listed.
            if sessionConfig.multiUserEnabled then ("password", List("password"))
            else ("keypair", List("keypair", "auto-login", "password"))
          replyTo ! AuthModeResponse(mode, methods, needsSetup, sessionConfig.minPasswordLength)
          Behaviors.same

        case InitialSetup(request, replyTo) =>
          replyTo ! initialSetup(request)
          Behaviors.same

        case ValidateSession(token, replyTo) =>
          replyTo ! validate(token)
          Behaviors.same

        case Refresh(token, replyTo) =>
          replyTo ! refresh(token)
          Behaviors.same

        case Logout(token, replyTo) =>
          // The token is looked up by its hash, the same form openSession stores. The session's
          // current status is not checked, so a session that is already expired can still be
          // revoked.
          store.findSessionByTokenHash(TokenUtils.sha256Hex(token)) match
            case Success(Some(session)) =>
              store.updateSessionStatus(session.id, SessionStatus.Revoked) match
                case Success(_) => replyTo ! LogoutSuccess
                case Failure(e) => replyTo ! LogoutFailure(s"Failed to revoke session: ${e.getMessage}")
            case Success(None) => replyTo ! LogoutFailure("Session not found")
            case Failure(e)    => replyTo ! LogoutFailure(s"Failed to revoke session: ${e.getMessage}")
          Behaviors.same

        case GetUserRoles(publicKey, replyTo) =>
          // Both steps run in Try. A missing identity gives a None customRoleId, the role lookup
          // then succeeds with None, and the result is None, which is reported as "User not
          // found".
          val result = for
            identity <- store.findIdentity(publicKey)
            config   <- customRoleConfig(identity.flatMap(_.customRoleId))
          yield identity.map(i => GetUserRolesSuccess(i.roles, config, i.priority))
          replyTo ! (result match
            case Success(Some(success)) => success
            case Success(None)          => GetUserRolesFailure("User not found")
            case Failure(e)             => GetUserRolesFailure(e.getMessage))
          Behaviors.same

        case UpdateProfile(publicKey, displayName, replyTo) =>
          // Trimming happens before the emptiness test, so "  " clears the display name like None
          // does.
          val name = displayName.map(_.trim).filter(_.nonEmpty)
          store.findIdentity(publicKey) match
            case Success(Some(identity)) =>
              val updated = identity.copy(displayName = name)
              store.saveIdentity(updated) match
                case Success(_) =>
                  // The profile.json snapshot is rewritten only after the identity was saved, so
                  // the file does not show a name that failed to save.
                  writeUserSnapshot(publicKey)
                  replyTo ! UpdateProfileSuccess(IdentityInfo.toInfo(updated))
                case Failure(e) => replyTo ! UpdateProfileFailure(s"Failed to update profile: ${e.getMessage}")
            case Success(None) => replyTo ! UpdateProfileFailure("User not found")
            case Failure(e)    => replyTo ! UpdateProfileFailure(s"Failed to update profile: ${e.getMessage}")
          Behaviors.same

        case GetUserSettings(publicKey, replyTo) =>
          store.loadUserSettings(publicKey) match
            case Success(settings) => replyTo ! GetUserSettingsSuccess(settings)
            case Failure(e)        => replyTo ! GetUserSettingsFailure(e.getMessage)
          Behaviors.same

        case SetUserSetting(publicKey, key, value, replyTo) =>
          // stripPrefix leaves keys without the prefix unchanged. field is then used only in the
          // message, because the check below runs only for prefixed keys.
          val field = key.stripPrefix(AccountPrefix)
          val taken =
            // Passing the caller's own key lets a user save the same account value again without a
            // conflict.
            if key.startsWith(AccountPrefix) && value.trim.nonEmpty then store.isAccountTaken(field, value, publicKey)
            else Success(false)
          // Some(reason) means the value was refused and nothing was written. None means it was
          // saved.
          taken.flatMap { isTaken =>
            if isTaken then Success(Some(s"The $field account is already linked to another user"))
            else store.saveUserSetting(publicKey, key, value).map(_ => None)
          } match
            case Success(None) =>
              // The snapshot is rewritten only on the saved path, not on a refusal or a failure.
              writeUserSnapshot(publicKey)
              replyTo ! SetUserSettingSuccess
            case Success(Some(reason)) => replyTo ! SetUserSettingFailure(reason)
            case Failure(e)            => replyTo ! SetUserSettingFailure(e.getMessage)
          Behaviors.same

        case DeleteUserSetting(publicKey, key, replyTo) =>
          store.deleteUserSetting(publicKey, key) match
            case Success(_) =>
              writeUserSnapshot(publicKey)
              replyTo ! DeleteUserSettingSuccess
            case Failure(e) => replyTo ! DeleteUserSettingFailure(e.getMessage)
          Behaviors.same

        case ResolveByAccount(field, value, replyTo) =>
          store.findPublicKeyByAccount(field, value) match
            case Success(Some(publicKey)) => replyTo ! ResolveByAccountSuccess(publicKey)
            case Success(None)            => replyTo ! ResolveByAccountNotFound
            case Failure(e)               => replyTo ! ResolveByAccountFailure(e.getMessage)
          Behaviors.same

        case GetCachedInstructions(publicKey, replyTo) =>
          replyTo ! GetInstructionsSuccess(instructions.get(publicKey))
          Behaviors.same

        case SetInstructions(publicKey, text, replyTo) =>
          // Blank instructions remove the user's instructions.
          val saved =
            // The cache is updated inside map, so it changes only when the store call succeeds.
            if text.trim.isEmpty then store.deleteUserInstructions(publicKey).map(_ => instructions - publicKey)
            else store.saveUserInstructions(publicKey, text).map(_ => instructions.updated(publicKey, text))
          saved match
            case Success(updated) =>
              replyTo ! SetInstructionsSuccess
              // Returning a new behavior is how the updated map becomes the state for the next
              // message.
              behavior(updated)
            case Failure(e) =>
              replyTo ! SetInstructionsFailure(s"Failed to save instructions: ${e.getMessage}")
              Behaviors.same

        case GetDisplayName(publicKey, replyTo) =>
          // A store failure and a missing user both give None, so this command never replies with
          // a failure.
          replyTo ! GetDisplayNameSuccess(store.findIdentity(publicKey).toOption.flatten.flatMap(_.displayName))
          Behaviors.same

        case GetUserUsageStats(publicKey, replyTo) =>
          store.loadUsageStats(publicKey) match
            case Success((stats, count)) => replyTo ! GetUserUsageStatsSuccess(stats, count)
            case Failure(e)              => replyTo ! GetUserUsageStatsFailure(e.getMessage)
          Behaviors.same

        case AddUserUsageStats(publicKey, usage, success) =>
          // Fire-and-forget. The user's key is logged only at debug level, and the warning carries
          // no key.
          store.recordUsage(publicKey, usage, success).failed.foreach { e =>
            logger.debug(s"Failed to record user usage stats [publicKey=$publicKey, error=${e.getMessage}]")
            logger.warn("Failed to record user usage stats")
          }
          Behaviors.same

        case ChangeOwnPassword(publicKey, currentPassword, newPassword, replyTo) =>
          replyTo ! changeOwnPassword(publicKey, currentPassword, newPassword)
          Behaviors.same

        case GetAgentName(replyTo) =>
          replyTo ! GetAgentNameSuccess(store.findAgentProfile(AgentNameKey).toOption.flatten.filter(_.nonEmpty))
          Behaviors.same

        case GetAgentProfile(replyTo) =>
          store.loadAllAgentProfile() match
            case Success(profile) => replyTo ! GetAgentProfileSuccess(profile)
            case Failure(e)       => replyTo ! GetAgentProfileFailure(e.getMessage)
          Behaviors.same

        case SetAgentProfileValue(key, value, replyTo) =>
          // An empty value removes the field; the avatar is also kept as an image file, and one that
          // does not decode is refused before the field is stored.
          if key == AvatarKey && AgentProfile.saveAvatar(dataDir, value).isEmpty && value.nonEmpty then
            // The avatar is refused only when it is non-empty and AgentProfile.saveAvatar returned
            // nothing for it. In that case the store is not touched.
            replyTo ! SetAgentProfileFailure("The avatar is not a Base64 image")
          else
            // An empty string deletes the row rather than storing "", so GetAgentProfile no longer
            // lists the key.
            val saved = if value.isEmpty then store.deleteAgentProfile(key) else store.saveAgentProfile(key, value)
            saved match
              case Success(_) =>
                // The profile file is rebuilt from all stored fields plus the HTTP public URL. If
                // reloading the fields fails, the file is not rewritten, but success is still
                // reported because the field itself was saved.
                store.loadAllAgentProfile().foreach(fields => AgentProfile.writeProfile(dataDir, fields, config.http.publicUrl))
                replyTo ! SetAgentProfileSuccess
              case Failure(e) => replyTo ! SetAgentProfileFailure(e.getMessage)
          Behaviors.same

        case CreateUser(callerKey, username, displayName, password, roles, replyTo, priority) =>
          replyTo ! createUser(callerKey, username, displayName, password, roles, priority)
          Behaviors.same

        case ListUsers(_, replyTo, limit, offset) =>
          val result = for
            // Two separate queries. total counts every identity, not only those on the returned
            // page, so a client can page with offset.
            users <- store.listIdentities(limit.getOrElse(DefaultUserListLimit), offset)
            total <- store.countIdentities()
          yield UserListResponse(users.map(UserResponseEncoder.fromUserInfo), total)
          replyTo ! (result match
            case Success(list) => ListUsersSuccess(list)
            case Failure(e)    => ListUsersStoreFailure(storageError("Failed to list users", e)))
          Behaviors.same

        case GetUser(_, publicKey, replyTo) =>
          replyTo ! (store.findIdentity(publicKey) match
            case Success(Some(identity)) => GetUserSuccess(UserResponseEncoder.fromUserInfo(identity))
            case Success(None)           => GetUserNotFound
            case Failure(e)              => GetUserStoreFailure(storageError("Failed to load user", e)))
          Behaviors.same

        // The whole message goes to updateUser because it has more fields than a tuple pattern
        // conveniently holds.
        case msg: UpdateUser =>
          msg.replyTo ! updateUser(msg)
          Behaviors.same

        case UpdateUserPassword(callerKey, publicKey, password, replyTo) =>
          replyTo ! updateUserPassword(callerKey, publicKey, password)
          Behaviors.same

        case UpdateUserStatus(callerKey, publicKey, status, replyTo) =>
          replyTo ! updateUserStatus(callerKey, publicKey, status)
          Behaviors.same

        case DeleteUser(callerKey, publicKey, replyTo) =>
          // deleteUser returns the reply and the next cache together, so the cache loses the entry
          // only when the store deletion succeeded.
          val (result, updated) = deleteUser(callerKey, publicKey, instructions)
          replyTo ! result
          behavior(updated)

        case CreateCustomRole(_, name, description, roleConfig, replyTo) =>
          replyTo ! createCustomRole(name, description, roleConfig)
          Behaviors.same

        case ListCustomRoles(_, replyTo) =>
          replyTo ! (store.listCustomRoles() match
            case Success(roles) => ListCustomRolesSuccess(roles)
            case Failure(e)     => ListCustomRolesStoreFailure(storageError("Failed to list custom roles", e)))
          Behaviors.same

        case GetCustomRole(_, id, replyTo) =>
          replyTo ! (store.findCustomRoleById(id) match
            case Success(Some(role)) => GetCustomRoleSuccess(role)
            case Success(None)       => GetCustomRoleNotFound
            case Failure(e)          => GetCustomRoleStoreFailure(storageError("Failed to load custom role", e)))
          Behaviors.same

        case msg: UpdateCustomRole =>
          msg.replyTo ! updateCustomRole(msg)
          Behaviors.same

        case DeleteCustomRole(_, id, replyTo) =>
          replyTo ! deleteCustomRole(id)
          Behaviors.same
      }

    // ── Sessions ──

    /** Creates a session for the identity and answers with its token. */
    private def openSession(identity: Identity): Try[AuthenticateResponse] =
      // The raw token goes back to the client only. The store keeps just its hash, and every later
      // lookup hashes the presented token the same way.
      val token = TokenUtils.generateToken()
      val now   = Instant.now()
      // The session starts Active with an absolute expiry of accessTokenSeconds. With 900 seconds,
      // a session created at t expires at t+900 unless refresh moves it.
      val session = Session.create(
        id = TokenUtils.newUlid(),
        publicKey = identity.publicKey,
        status = SessionStatus.Active,
        tokenHash = TokenUtils.sha256Hex(token),
        createdAt = now,
        expiresAt = now.plusSeconds(sessionConfig.accessTokenSeconds),
        lastActivityAt = now
      )
      for
        // Stale sessions are expired before counting, so sessions that are already dead do not
        // count against maxTotalSessions.
        _      <- store.expireStaleSessions()
        active <- store.countSessions(Some(SessionStatus.Active))
        // The check is >=, so with a limit of 100 and 100 active sessions the new one is refused
        // before it is saved. The refusal reaches the caller as the error's message.
        _ <-
          if active >= sessionConfig.maxTotalSessions then
            Failure(HeftyError.SessionError("Too many active sessions"))
          else store.saveSession(session)
        // The new session counts towards the per-user limit, so older ones beyond it expire.
        _      <- store.expireOldSessions(identity.publicKey, sessionConfig.maxSessionsPerUser)
        // The custom role is loaded only to pass its disabledFeatures into the reply. Without a
        // role the set is empty.
        config <- customRoleConfig(identity.customRoleId)
      yield AuthenticateResponse(
        token,
        sessionConfig.accessTokenSeconds,
        IdentityInfo.toInfo(identity, config.map(_.disabledFeatures).getOrElse(Set.empty))
      )

    /**
     * toLong comes before the multiplication, so the product is computed as a Long. For example,
     * 30 minutes gives 1800 seconds.
     */
    private def idleTimeoutSeconds: Long = sessionConfig.idleTimeoutMinutes.toLong * 60

    private def validate(token: String): ValidateResult =
      val now = Instant.now()
      // A session that is not Active (revoked or already expired), a store failure and a missing
      // identity all leave found empty and end in SessionInvalid.
      val found = for
        session  <- store.findSessionByTokenHash(TokenUtils.sha256Hex(token)).toOption.flatten
        if session.status == SessionStatus.Active
        identity <- store.findIdentity(session.publicKey).toOption.flatten
      yield (session, identity)
      found match
        case Some((session, identity)) =>
          // A session is dead when either limit has been reached: the absolute expiry, or
          // idleTimeoutSeconds after the last activity. Both use "not after now", so at exactly
          // the deadline it is already dead. With 1800 seconds, activity at t fails at t+1800.
          val expired = !session.expiresAt.isAfter(now) ||
            !session.lastActivityAt.plusSeconds(idleTimeoutSeconds).isAfter(now)
          if expired then
            // Only an expired session is marked Expired. A session refused because its identity is
            // inactive keeps its status.
            store.updateSessionStatus(session.id, SessionStatus.Expired)
            SessionInvalid
          else if identity.status != IdentityStatus.Active then SessionInvalid
          else
            // The existing expiresAt is passed, not a later one. Validation moves the activity
            // time forward but does not push back the absolute expiry; only refresh does.
            store.extendSession(session.id, now, session.expiresAt)
            SessionValid(session.copy(lastActivityAt = now), identity)
        case None => SessionInvalid

    /** Rotates the token of a session that is still within its refresh window. */
    private def refresh(token: String): RefreshResult =
      // Refresh accepts any status except Revoked, so an Expired session can be brought back to
      // Active while it is still inside both windows checked below.
      val now = Instant.now()
      store.findSessionByTokenHash(TokenUtils.sha256Hex(token)) match
        case Success(Some(session)) =>
          // The refresh window is counted from creation, not from the last refresh. Rotating the
          // token therefore cannot keep a session alive past createdAt plus refreshTokenSeconds.
          val refreshDeadline = session.createdAt.plusSeconds(sessionConfig.refreshTokenSeconds)
          val identityActive =
            store.findIdentity(session.publicKey).toOption.flatten.exists(_.status == IdentityStatus.Active)
          // A session whose identity is missing, unreadable or not Active gets the same answer as
          // a revoked one.
          if session.status == SessionStatus.Revoked || !identityActive then RefreshFailure("Invalid session")
          else if !refreshDeadline.isAfter(now) then RefreshFailure("Session refresh window exceeded")
          else if !session.expiresAt.plusSeconds(idleTimeoutSeconds).isAfter(now) then RefreshFailure("Session expired")
          else
            val newToken  = TokenUtils.generateToken()
            // The new expiry is capped by the refresh deadline. For example, with an access time
            // of 900 and a refresh time of 3600, a refresh at t+3000 gets min(t+3900, t+3600) =
            // t+3600, and the reply reports 600 seconds.
            val expiresAt = Seq(now.plusSeconds(sessionConfig.accessTokenSeconds), refreshDeadline).min
            val rotated = session.copy(
              status = SessionStatus.Active,
              tokenHash = TokenUtils.sha256Hex(newToken),
              expiresAt = expiresAt,
              lastActivityAt = now
            )
            // The whole session row is saved with the new hash, so the old token stops matching in
            // the same write that activates the new one.
            store.saveSession(rotated) match
              case Success(_) => RefreshSuccess(RefreshResponse(newToken, expiresAt.getEpochSecond - now.getEpochSecond))
              case Failure(e) => RefreshFailure(s"Failed to refresh session: ${e.getMessage}")
        case Success(None) => RefreshFailure("Invalid session")
        case Failure(e)    => RefreshFailure(s"Failed to refresh session: ${e.getMessage}")

    // ── Login ──

    private def authenticate(request: AuthenticateRequest): AuthenticateResult =
      // Public-key login is refused outright in multi-user mode, before the challenge is read, so
      // the challenge stays in the store.
      if sessionConfig.multiUserEnabled then
        AuthenticatePolicyFailure(HeftyError.PolicyRejected("Public-key authentication is not available in multi-user mode"))
      else
        val now = Instant.now()
        store.findChallenge(request.challenge) match
          case Success(Some(challenge)) =>
            // The challenge is deleted as soon as it is found, before any check. A challenge can
            // therefore be tried only once, whether it succeeds or fails.
            store.deleteChallenge(challenge.challenge)
            // The checks run in this order. An expired challenge is reported even if the signature
            // is also bad, and a configured adminPublicKey rejects every other key before any
            // signature is verified.
            if !challenge.expiresAt.isAfter(now) then AuthenticateFailure("Challenge expired")
            else if request.signature.isEmpty then AuthenticateFailure("Missing signature")
            else if sessionConfig.adminPublicKey.exists(_ != request.publicKey) then AuthenticateFailure("Unknown public key")
            else if !verifySignature(request.publicKey, request.challenge, request.signature) then
              AuthenticateFailure("Invalid signature")
            else
              // An existing identity is used as it is. Only a key not seen before is saved, with
              // the roles chosen from the identity count.
              val identity = store.findIdentity(request.publicKey).flatMap {
                case Some(existing) => Success(existing)
                case None =>
                  // The first key to sign in owns the agent; later keys enrol as plain users.
                  store.countIdentities().flatMap { count =>
                    val created = Identity.create(
                      publicKey = request.publicKey,
                      displayName = request.displayName,
                      roles = if count == 0 then Set(Role.Owner) else Set(Role.User)
                    )
                    store.saveIdentity(created).map(_ => created)
                  }
              }
              // An inactive identity becomes a Failure here, so its Forbidden message reaches the
              // caller through the same path as a storage error.
              identity.flatMap { i =>
                if i.status != IdentityStatus.Active then Failure(HeftyError.Forbidden("Account is not active"))
                else openSession(i)
              } match
                case Success(response) => AuthenticateSuccess(response)
                case Failure(e)        => AuthenticateFailure(e.getMessage)
          case Success(None) => AuthenticateFailure("Unknown or expired challenge")
          case Failure(e)    => AuthenticateFailure(e.getMessage)

    /** Ed25519 signature over the challenge; key and signature are Base64 (raw 32-byte or X.509 key). */
    private def verifySignature(publicKey: String, challenge: String, signature: String): Boolean =
      // Any exception, such as bad Base64, an unusable key or a malformed signature, turns into
      // false. The caller then answers "Invalid signature".
      Try {
        val keyBytes = Base64.getDecoder.decode(publicKey)
        val encoded =
          // A decoded key of exactly 32 bytes is treated as raw and gets the X.509 prefix added.
          // Keys of any other length are handed to the key factory as they are.
          if keyBytes.length == 32 then Ed25519X509Prefix ++ keyBytes
          else keyBytes
        val key      = KeyFactory.getInstance("Ed25519").generatePublic(X509EncodedKeySpec(encoded))
        val verifier = Signature.getInstance("Ed25519")
        verifier.initVerify(key)
        // The signed message is the challenge string as UTF-8 bytes, exactly as it was issued.
        verifier.update(challenge.getBytes("UTF-8"))
        verifier.verify(Base64.getDecoder.decode(signature))
      }.getOrElse(false)

    private def autoLogin(): AuthenticateResult =
      // Auto-login needs no credential at all, so it is refused in multi-user mode.
      if sessionConfig.multiUserEnabled then
        AuthenticatePolicyFailure(HeftyError.PolicyRejected("Auto-login is not available in multi-user mode"))
      else
        // The local admin identity is created as Owner the first time it is used and reused after
        // that. Its status is not checked before the session is opened.
        val identity = store.findIdentity(LocalAdminKey).flatMap {
          case Some(existing) => Success(existing)
          case None =>
            val created = Identity.create(publicKey = LocalAdminKey, roles = Set(Role.Owner))
            store.saveIdentity(created).map(_ => created)
        }
        identity.flatMap(openSession) match
          case Success(response) => AuthenticateSuccess(response)
          case Failure(e)        => AuthenticateFailure(e.getMessage)

    private def passwordLogin(username: String, password: String): AuthenticatePasswordResult =
      val now = Instant.now()
      // The lock key is the trimmed, lower-cased username, so "Alice" and "alice " share one
      // failure counter, while the store lookup below uses the trimmed but case-kept name.
      val key = username.trim.toLowerCase
      // A locked name is refused before the store is read, so the correct password does not unlock
      // it either.
      if loginAttempts.isLocked(key, now) then
        AuthenticatePasswordFailure("Too many failed login attempts; try again later")
      else
        store.findIdentityByUsername(username.trim) match
          case Success(Some(identity))
              // An identity without a password hash, such as one created by key-pair login, falls
              // through to the failure branch like a wrong password.
              if identity.passwordHash.exists(PasswordHasher.verifyPassword(password, _)) =>
            // A correct password for an inactive account neither records a failure nor resets the
            // counter.
            if identity.status != IdentityStatus.Active then AuthenticatePasswordFailure("Account is not active")
            else
              // The counter is reset before the session is opened, so a correct login clears
              // earlier failures even if openSession then fails on the session limit.
              loginAttempts.reset(key)
              openSession(identity) match
                case Success(response) => AuthenticatePasswordSuccess(response)
                case Failure(e)        => AuthenticatePasswordFailure(e.getMessage)
          // An unknown user and a wrong password both count as a failure under the same key.
          case Success(_) =>
            loginAttempts.recordFailure(key, now)
            AuthenticatePasswordFailure("Invalid username or password")
          // A store error is not counted as a failed attempt.
          case Failure(e) => AuthenticatePasswordFailure(e.getMessage)

    private def initialSetup(request: SetupRequest): InitialSetupResult =
      store.countIdentities() match
        // Setup runs only when the count is exactly zero. A failed count is reported as a failure,
        // not treated as zero.
        case Success(0) =>
          validateCredentials(request.username, request.password) match
            case Some(reason) => InitialSetupFailure(reason)
            case None =>
              // The owner's public key is a new ULID, because password users have no key pair. The
              // username is stored trimmed, and a blank display name becomes None.
              val owner = Identity.create(
                publicKey = TokenUtils.newUlid(),
                username = Some(request.username.trim),
                passwordHash = Some(PasswordHasher.hashPassword(request.password)),
                displayName = request.displayName.map(_.trim).filter(_.nonEmpty),
                roles = Set(Role.Owner)
              )
              // The owner is saved before the session is opened, so a session failure still leaves
              // the owner created and later setup calls are refused.
              store.saveIdentity(owner).flatMap(_ => openSession(owner)) match
                case Success(response) => InitialSetupSuccess(response)
                case Failure(e)        => InitialSetupFailure(s"Setup failed: ${e.getMessage}")
        case Success(_) => InitialSetupFailure("Setup has already been completed")
        case Failure(e) => InitialSetupFailure(s"Setup failed: ${e.getMessage}")

    /** A reason the username or password is unacceptable, if any. */
    private def validateCredentials(username: String, password: String): Option[String] =
      // The username is checked before the password, so an empty username is the reason reported
      // when both are wrong.
      if username.trim.isEmpty then Some("Username cannot be empty")
      else passwordProblem(password)

    private def passwordProblem(password: String): Option[String] =
      // Only the length is checked. With a minimum of 8, a 7-character password is refused and an
      // 8-character one passes.
      if password.length < sessionConfig.minPasswordLength then
        Some(s"Password must be at least ${sessionConfig.minPasswordLength} characters")
      else None

    private def changeOwnPassword(publicKey: String, current: String, next: String): ChangeOwnPasswordResult =
      store.findPasswordHash(publicKey) match
        // The guard runs only on a found hash. A user without a password hash gets "Current
        // password is incorrect" through the next case.
        case Success(Some(hash)) if PasswordHasher.verifyPassword(current, hash) =>
          passwordProblem(next) match
            case Some(reason) => ChangeOwnPasswordFailure(reason)
            case None =>
              store.updatePasswordHash(publicKey, PasswordHasher.hashPassword(next)) match
                case Success(_) => ChangeOwnPasswordSuccess
                case Failure(e) => ChangeOwnPasswordFailure(s"Failed to change password: ${e.getMessage}")
        case Success(_) => ChangeOwnPasswordFailure("Current password is incorrect")
        case Failure(e) => ChangeOwnPasswordFailure(s"Failed to change password: ${e.getMessage}")

    // ── Users (admin) ──

    private def isAdmin(identity: Identity): Boolean =
      // Owner counts as an admin for every admin operation.
      identity.roles.contains(Role.Admin) || identity.roles.contains(Role.Owner)

    /** The caller's identity when they are an admin or owner, else the error to deny with. */
    private def adminCaller(callerKey: String): Either[HeftyError, Identity] =
      // A store failure, a missing caller and a non-admin caller all produce the same Forbidden
      // error.
      store.findIdentity(callerKey).toOption.flatten match
        case Some(caller) if isAdmin(caller) => Right(caller)
        case _                               => Left(HeftyError.Forbidden("Insufficient permissions"))

    /** Granting or taking the Owner role is left to owners. */
    private def ownerRoleChangeDenied(caller: Identity, before: Set[Role], after: Set[Role]): Boolean =
      // Denied only when the Owner role changes and the caller is not an owner. For example, an
      // admin turning {User} into {User, Owner} is denied, while an admin changing {User} to
      // {Admin} is allowed.
      before.contains(Role.Owner) != after.contains(Role.Owner) && !caller.roles.contains(Role.Owner)

    private def isLastOwner(identity: Identity): Try[Boolean] =
      // Only owners can be the last owner. For an owner, the store counts the other owners, and
      // zero means true.
      if !identity.roles.contains(Role.Owner) then Success(false)
      else store.countOwnersExcluding(identity.publicKey).map(_ == 0)

    private def priorityProblem(priority: Option[Int]): Option[String] =
      // Only a given priority is checked. None passes, 0 and 101 fail, and 1 to 100 pass.
      priority.filter(p => p < 1 || p > MaxPriority).map(_ => s"Priority must be between 1 and $MaxPriority")

    /**
     * Keeps the exception as the cause so that the HeftyError carries it together with the
     * message.
     */
    private def storageError(message: String, e: Throwable): HeftyError =
      HeftyError.StorageError(s"$message: ${e.getMessage}", Some(e))

    private def createUser(
      callerKey: String,
      username: String,
      displayName: Option[String],
      password: String,
      roles: Set[Role],
      priority: Option[Int]
    ): CreateUserResult =
      // The checks run in order: the caller's rights, then the Owner grant, then input validation,
      // then username uniqueness. Each one returns as soon as it fails.
      adminCaller(callerKey) match
        case Left(error) => CreateUserDenied(error)
        // Passing an empty "before" set makes any new user with Owner count as a grant.
        case Right(caller) if ownerRoleChangeDenied(caller, Set.empty, roles) =>
          CreateUserDenied(HeftyError.Forbidden("Only an owner can grant the Owner role"))
        case Right(_) =>
          // orElse keeps the first problem, so a credential problem hides a bad priority.
          validateCredentials(username, password).orElse(priorityProblem(priority)) match
            case Some(reason) => CreateUserFailure(HeftyError.InvalidParams(reason))
            case None =>
              // The empty key excludes no identity, so any existing user with the trimmed name is
              // a conflict.
              store.isUsernameTaken(username.trim, "") match
                case Success(true) => CreateUserFailure(HeftyError.ConflictError(s"Username '${username.trim}' is already taken"))
                case Success(false) =>
                  // The public key is a new ULID. Without a priority, AccessPriority.Default is
                  // used.
                  val user = Identity.create(
                    publicKey = TokenUtils.newUlid(),
                    username = Some(username.trim),
                    passwordHash = Some(PasswordHasher.hashPassword(password)),
                    displayName = displayName.map(_.trim).filter(_.nonEmpty),
                    roles = roles,
                    priority = priority.getOrElse(AccessPriority.Default)
                  )
                  store.saveIdentity(user) match
                    case Success(_) => CreateUserSuccess(UserResponseEncoder.fromUserInfo(user))
                    case Failure(e) => CreateUserStoreFailure(storageError("Failed to create user", e))
                case Failure(e) => CreateUserStoreFailure(storageError("Failed to create user", e))

    /**
     * Follows the same order as createUser: caller rights, then the target, then the Owner checks,
     * then the custom role, then priority, and finally one save.
     */
    private def updateUser(msg: UpdateUser): UpdateUserResult =
      adminCaller(msg.callerKey) match
        case Left(error) => UpdateUserDenied(error)
        case Right(caller) =>
          store.findIdentity(msg.publicKey) match
            case Success(None)     => UpdateUserNotFound
            case Failure(e)        => UpdateUserStoreFailure(storageError("Failed to load user", e))
            case Success(Some(user)) =>
              // A request without roles keeps the stored roles, so the Owner checks below then see
              // no change.
              val roles = msg.roles.getOrElse(user.roles)
              val losesOwner = user.roles.contains(Role.Owner) && !roles.contains(Role.Owner)
              if ownerRoleChangeDenied(caller, user.roles, roles) then
                UpdateUserDenied(HeftyError.Forbidden("Only an owner can grant or remove the Owner role"))
              else if losesOwner && isLastOwner(user).getOrElse(true) then
                UpdateUserDenied(HeftyError.Forbidden("Cannot remove the last owner"))
              else
                // Only an id that is being set is checked. Some(None) clears the role without a
                // lookup. A found role maps to None, and a missing one returns its id as the
                // problem.
                val roleProblem = msg.customRoleId.flatten match
                  case Some(id) =>
                    store.findCustomRoleById(id).map(_.fold(Some(id))(_ => None))
                  case None => Success(None)
                roleProblem match
                  case Failure(e) => UpdateUserStoreFailure(storageError("Failed to load custom role", e))
                  case Success(Some(missingId)) => UpdateUserFailure(HeftyError.NotFound("Custom role", missingId))
                  case Success(None) =>
                    priorityProblem(msg.priority) match
                      case Some(reason) => UpdateUserFailure(HeftyError.InvalidParams(reason))
                      case None =>
                        // Some(Some("  ")) trims to empty and clears the display name, the same as
                        // Some(None).
                        val updated = user.copy(
                          displayName = msg.displayName.map(_.map(_.trim).filter(_.nonEmpty)).getOrElse(user.displayName),
                          roles = roles,
                          customRoleId = msg.customRoleId.getOrElse(user.customRoleId),
                          priority = msg.priority.getOrElse(user.priority)
                        )
                        store.saveIdentity(updated) match
                          case Success(_) =>
                            // The snapshot is rewritten because the display name may have changed.
                            writeUserSnapshot(updated.publicKey)
                            UpdateUserSuccess(UserResponseEncoder.fromUserInfo(updated))
                          case Failure(e) => UpdateUserStoreFailure(storageError("Failed to update user", e))

    private def updateUserPassword(callerKey: String, publicKey: String, password: String): UpdateUserPasswordResult =
      adminCaller(callerKey) match
        case Left(error) => UpdateUserPasswordDenied(error)
        case Right(caller) =>
          store.findIdentity(publicKey) match
            case Success(None) => UpdateUserPasswordNotFound
            case Failure(e)    => UpdateUserPasswordStoreFailure(storageError("Failed to load user", e))
            // An owner's password can be reset only by another owner. An admin may still reset any
            // non-owner's password.
            case Success(Some(user)) if user.roles.contains(Role.Owner) && !caller.roles.contains(Role.Owner) =>
              UpdateUserPasswordDenied(HeftyError.Forbidden("Only an owner can reset an owner's password"))
            case Success(Some(_)) =>
              // The new password is checked only for length. No current password is needed,
              // because the caller is an admin.
              passwordProblem(password) match
                case Some(reason) => UpdateUserPasswordFailure(HeftyError.InvalidParams(reason))
                case None =>
                  store.updatePasswordHash(publicKey, PasswordHasher.hashPassword(password)) match
                    case Success(_) => UpdateUserPasswordSuccess
                    case Failure(e) => UpdateUserPasswordStoreFailure(storageError("Failed to update user password", e))

    private def updateUserStatus(callerKey: String, publicKey: String, status: IdentityStatus): UpdateUserStatusResult =
      adminCaller(callerKey) match
        case Left(error) => UpdateUserStatusDenied(error)
        // Checked before the target is loaded, so a caller changing their own status is refused
        // even if the store is down.
        case Right(_) if callerKey == publicKey =>
          UpdateUserStatusDenied(HeftyError.Forbidden("You cannot change your own status"))
        case Right(caller) =>
          store.findIdentity(publicKey) match
            case Success(None) => UpdateUserStatusNotFound
            case Failure(e)    => UpdateUserStatusStoreFailure(storageError("Failed to load user", e))
            case Success(Some(user)) =>
              // An owner's status can be changed only by an owner. A failed owner count again
              // counts as last owner.
              if user.roles.contains(Role.Owner) && !caller.roles.contains(Role.Owner) then
                UpdateUserStatusDenied(HeftyError.Forbidden("Only an owner can change an owner's status"))
              else if status != IdentityStatus.Active && isLastOwner(user).getOrElse(true) then
                UpdateUserStatusDenied(HeftyError.Forbidden("Cannot deactivate the last owner"))
              else
                // The sessions are expired only after the status row was saved. A save failure
                // leaves the sessions alone.
                val saved = store.saveIdentity(user.copy(status = status)).flatMap { _ =>
                  // A user who is no longer active loses every open session.
                  if status != IdentityStatus.Active then store.expireOldSessions(publicKey, 0) else Success(())
                }
                saved match
                  case Success(_) => UpdateUserStatusSuccess
                  case Failure(e) => UpdateUserStatusStoreFailure(storageError("Failed to update user status", e))

    /**
     * Returns the reply together with the instructions map the actor should use next. The map is
     * the input map unchanged on every path except success.
     */
    private def deleteUser(
      callerKey: String,
      publicKey: String,
      instructions: Map[String, String]
    ): (DeleteUserResult, Map[String, String]) =
      adminCaller(callerKey) match
        case Left(error) => (DeleteUserDenied(error), instructions)
        // Self-deletion is refused before the target is looked up, which also keeps an owner from
        // removing themselves.
        case Right(_) if callerKey == publicKey =>
          (DeleteUserDenied(HeftyError.Forbidden("You cannot delete your own account")), instructions)
        case Right(caller) =>
          store.findIdentity(publicKey) match
            case Success(None) => (DeleteUserNotFound, instructions)
            case Failure(e)    => (DeleteUserStoreFailure(storageError("Failed to load user", e)), instructions)
            case Success(Some(user)) =>
              // For a non-owner target, isLastOwner is false, so only the owner-on-owner rule and
              // the last-owner rule can block deletion here.
              if user.roles.contains(Role.Owner) && !caller.roles.contains(Role.Owner) then
                (DeleteUserDenied(HeftyError.Forbidden("Only an owner can delete an owner")), instructions)
              else if isLastOwner(user).getOrElse(true) then
                (DeleteUserDenied(HeftyError.Forbidden("Cannot delete the last owner")), instructions)
              else
                // The user's data is removed before the identity row. If that first step fails,
                // the identity remains and the reply is a storage failure.
                store.deleteIdentityData(publicKey).flatMap(_ => store.deleteIdentity(publicKey)) match
                  case Success(_) => (DeleteUserSuccess, instructions - publicKey)
                  case Failure(e) => (DeleteUserStoreFailure(storageError("Failed to delete user", e)), instructions)

    // ── Custom roles ──

    private def customRoleConfig(customRoleId: Option[String]): Try[Option[CustomRoleConfig]] =
      // No role id gives Success(None) without a query. An id with no stored role also gives None.
      customRoleId match
        case Some(id) => store.findCustomRoleById(id).map(_.map(_.config))
        case None     => Success(None)

    /** Canonicalises the risk level and access mode and checks the lists. */
    private def checkedConfig(config: CustomRoleConfig): Either[String, CustomRoleConfig] =
      // The first Left stops the checks. For example, an unreadable maxRiskLevel is reported
      // before the access mode is looked at. On success the parsed values replace the raw strings.
      for
        risk   <- RoleConfigValidator.parseRiskLevel(config.maxRiskLevel)
        mode   <- RoleConfigValidator.parseAccessMode(config.accessMode)
        _      <- RoleConfigValidator.validateStringSet(config.disabledFeatures)
        _      <- RoleConfigValidator.validateConfig(config)
      yield config.copy(maxRiskLevel = risk, accessMode = mode)

    /** True when another role than `id` already uses the name. */
    private def nameTaken(name: String, id: String): Try[Boolean] =
      // Excluding the role's own id lets an update keep its current name, while creation passes ""
      // so that any role with the name conflicts.
      store.findCustomRoleByName(name).map(_.exists(_.id != id))

    /**
     * The name and config are validated before the store is read, so invalid input never costs a
     * query.
     */
    private def createCustomRole(rawName: String, description: String, config: CustomRoleConfig): CreateCustomRoleResult =
      val checked = for
        name   <- RoleConfigValidator.validateRoleName(rawName)
        config <- checkedConfig(config)
      yield (name, config)
      checked match
        case Left(reason) => CreateCustomRoleFailure(reason)
        case Right((name, config)) =>
          // The uniqueness check uses the validated name, so the form the validator returns is the
          // one compared and stored.
          nameTaken(name, "") match
            case Success(true) => CreateCustomRoleConflict(s"A custom role named '$name' already exists")
            case Success(false) =>
              val role = CustomRole(TokenUtils.newUlid(), name, description, config)
              store.saveCustomRole(role) match
                case Success(_) => CreateCustomRoleSuccess(role)
                case Failure(e) => CreateCustomRoleStoreFailure(storageError("Failed to create custom role", e))
            case Failure(e) => CreateCustomRoleStoreFailure(storageError("Failed to create custom role", e))

    /**
     * Only role existence is checked here. callerKey is not read in this path.
     */
    private def updateCustomRole(msg: UpdateCustomRole): UpdateCustomRoleResult =
      store.findCustomRoleById(msg.id) match
        case Success(None) => UpdateCustomRoleNotFound
        case Failure(e)    => UpdateCustomRoleStoreFailure(storageError("Failed to load custom role", e))
        case Success(Some(role)) =>
          val checked = for
            // Without a new name the stored name is kept without validating it again.
            name   <- msg.name.fold(Right(role.name))(RoleConfigValidator.validateRoleName)
            // When resolvePolicy returns None, the stored config is kept, but it still goes
            // through checkedConfig and is stored in canonical form.
            config <- checkedConfig(msg.request.resolvePolicy(role.config).getOrElse(role.config))
          yield (name, config)
          checked match
            case Left(reason) => UpdateCustomRoleFailure(reason)
            case Right((name, config)) =>
              nameTaken(name, role.id) match
                case Success(true) => UpdateCustomRoleConflict(s"A custom role named '$name' already exists")
                case Success(false) =>
                  // The description is replaced only when one is given. An empty string given here
                  // is stored as empty.
                  val updated = role.copy(name = name, description = msg.description.getOrElse(role.description), config = config)
                  store.saveCustomRole(updated) match
                    case Success(_) => UpdateCustomRoleSuccess(updated)
                    case Failure(e) => UpdateCustomRoleStoreFailure(storageError("Failed to update custom role", e))
                case Failure(e) => UpdateCustomRoleStoreFailure(storageError("Failed to update custom role", e))

    private def deleteCustomRole(id: String): DeleteCustomRoleResult =
      // Users are counted only when the role exists. For a missing role the count is 0 and the
      // result is NotFound.
      val result = for
        role  <- store.findCustomRoleById(id)
        users <- if role.isDefined then store.countIdentitiesWithRole(id) else Success(0)
      yield (role, users)
      result match
        case Success((None, _)) => DeleteCustomRoleNotFound
        // Deletion is refused while any user still has the role, so an identity's customRoleId
        // keeps pointing to a stored role through this command.
        case Success((Some(_), users)) if users > 0 =>
          DeleteCustomRoleFailure(s"Custom role is still assigned to $users user(s)")
        case Success((Some(_), _)) =>
          store.deleteCustomRole(id) match
            case Success(_) => DeleteCustomRoleSuccess
            case Failure(e) => DeleteCustomRoleStoreFailure(storageError("Failed to delete custom role", e))
        case Failure(e) => DeleteCustomRoleStoreFailure(storageError("Failed to delete custom role", e))

    // ── Profile snapshots ──

    /** Rewrites the user's profile.json from their display name and settings. */
    private def writeUserSnapshot(publicKey: String): Unit =
      // The snapshot is skipped without a message when the identity is missing or either read
      // fails. The store write that came before it still counts as successful.
      for
        identity <- store.findIdentity(publicKey).toOption.flatten
        settings <- store.loadUserSettings(publicKey).toOption
      do ProfileStore.saveProfile(dataDir, publicKey, identity.displayName, settings)
  end Manager

  /** DER prefix that turns a raw 32-byte Ed25519 key into an X.509 SubjectPublicKeyInfo. */
  private val Ed25519X509Prefix: Array[Byte] =
    Array(0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x70, 0x03, 0x21, 0x00).map(_.toByte)
end SessionManager
