package unnamed

/** Holds the live Google sign-in client that Services uses unless a test supplies another. */
object LiveHolder:

  /** The real Google OAuth client. */
  def getLive: GoogleOAuthApi = GoogleOAuthClient

end LiveHolder
