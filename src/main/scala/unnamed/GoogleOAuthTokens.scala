package unnamed

/** Tokens returned by a successful Google OAuth code exchange. */
case class GoogleOAuthTokens(
  accessToken: String,
  refreshToken: String,
  expiresAtEpochSec: Long,
  email: String
)
