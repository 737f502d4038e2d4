package unnamed

/** Request body for admin password reset — no currentPassword required. */
case class AdminPasswordResetRequest(password: String)
