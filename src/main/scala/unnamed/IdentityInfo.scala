/*
 * Builds the JSON-encodable view of an identity. toInfo copies the public key, names, roles,
 * custom role ID and priority, leaves out the password hash, status and creation time, and
 * attaches a set of disabled features given by the caller.
 */
package unnamed

import io.circe.derivation.{Configuration, ConfiguredEncoder}
import io.circe.Encoder

// Types with Circe-compatible derivation
case class IdentityInfo(
  val publicKey: PublicKey,
  private val username: Option[Username] = None,
  private val displayName: Option[DisplayName] = None,
  private val roles: Set[Role] = Set.empty,
  private val customRoleId: Option[String] = None,
  private val disabledFeatures: Set[FeatureId] = Set.empty,
  private val priority: AccessPriority = AccessPriority.Default
)

// Encoder for IdentityInfo and conversion from Identity
object IdentityInfo:
  import Encoder.*
  /**
   * The default configuration keeps the member names unchanged as JSON keys.
   */
  given Encoder[IdentityInfo] = ConfiguredEncoder.derived[IdentityInfo](using Configuration.default)

  /**
   * When disabledFeatures is omitted, the result lists no disabled features.
   */
  def toInfo(identity: Identity, disabledFeatures: Set[FeatureId] = Set.empty): IdentityInfo =
    IdentityInfo(
      publicKey = identity.publicKey,
      username = identity.username,
      displayName = identity.displayName,
      roles = identity.roles,
      customRoleId = identity.customRoleId,
      disabledFeatures = disabledFeatures,
      priority = identity.priority
    )
