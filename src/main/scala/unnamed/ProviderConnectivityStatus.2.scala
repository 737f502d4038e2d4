package unnamed

import io.circe.Encoder
import io.circe.generic.semiauto._

object ProviderConnectivityStatus:
  /**
   * Semi-automatic derivation; encoders of enclosing types pick up this companion given.
   */
  given Encoder[ProviderConnectivityStatus] = deriveEncoder
