package unnamed

case class RefreshResponse(sessionToken: String, expiresIn: Long)
