/*
 * User update fields; nested Options let Some(None) differ from None.
 */
package unnamed

final case class UpdateUserRequest(
    displayName: Option[Option[String]],
    roles: Option[Set[Role]],
    customRoleId: Option[Option[String]],
    priority: Option[Int]
)
