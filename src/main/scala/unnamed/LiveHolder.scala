package unnamed

import scala.util.Try

/** Holds the live Google sign-in client that Services uses unless a test supplies another. */
object LiveHolder:

  /** The token exchange of the real Google OAuth client. */
  def getLive: GoogleOAuthApi = new GoogleOAuthApi:
    def exchangeCode(
        clientId: String,
        clientSecret: String,
        redirectUri: String,
        code: String,
        tokenEndpoint: String
    ): Try[GoogleOAuthTokens] =
      GoogleOAuthClient.exchangeCode(clientId, clientSecret, redirectUri, code, tokenEndpoint)

end LiveHolder
