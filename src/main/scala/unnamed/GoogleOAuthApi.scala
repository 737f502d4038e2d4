/*
 * Declares the authorization-code exchange, yielding tokens or a Failure in Try.
 */
package unnamed

import scala.util.Try

trait GoogleOAuthApi {
  def exchangeCode(
    clientId: String,
    clientSecret: String,
    redirectUri: String,
    code: String,
    tokenEndpoint: String
  ): Try[GoogleOAuthTokens]
}
