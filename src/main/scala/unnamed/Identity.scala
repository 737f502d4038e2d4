/*
 * Defines the identity record, which is keyed by a public key and carries optional login
 * credentials and a display name, a role set, a status, its creation time, an optional custom role
 * ID and an access priority. The companion's create takes the same parameters with the same
 * defaults. It also defaults createdAt, which the constructor requires.
 */
package unnamed

import java.time.Instant

/**
 * Core identity model
 */
case class Identity(
  publicKey: PublicKey,
  username: Option[Username] = None,
  passwordHash: Option[PasswordHash] = None,
  displayName: Option[DisplayName] = None,
  roles: Set[Role] = Set.empty,
  status: IdentityStatus = IdentityStatus.Active,
  createdAt: Instant,
  customRoleId: Option[String] = None, // ID of the custom role
  priority: AccessPriority = AccessPriority.Default
)

/**
 * Builder for creating new identity instances
 */
object Identity:
  /**
   * Instant.now() runs on each call that omits createdAt, so every such identity is stamped with
   * the clock time at its creation.
   */
  def create(
      publicKey: PublicKey,
      username: Option[Username] = None,
      passwordHash: Option[PasswordHash] = None,
      displayName: Option[DisplayName] = None,
      roles: Set[Role] = Set.empty,
      status: IdentityStatus = IdentityStatus.Active,
      createdAt: Instant = Instant.now(),
      customRoleId: Option[String] = None,
      priority: AccessPriority = AccessPriority.Default
  ): Identity =
    Identity(
      publicKey = publicKey,
      username = username,
      passwordHash = passwordHash,
      displayName = displayName,
      roles = roles,
      status = status,
      createdAt = createdAt,
      customRoleId = customRoleId,
      priority = priority
    )
