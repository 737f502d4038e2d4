package unnamed

// ---------------------------------------------------------------------------
// Response models
// ---------------------------------------------------------------------------

case class UserListResponse(users: List[UserInfoResponse], total: Int)
