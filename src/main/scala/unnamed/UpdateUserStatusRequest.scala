/*
 * Holds the single value a status-update request sets: the new status.
 */
package unnamed

final case class UpdateUserStatusRequest(status: IdentityStatus)
