package unnamed

/**
 * Case-class equality compares all five fields, so differing updatedAt means unequal.
 */
case class SecretEntry(
  `key`: String,
  `value`: String,
  `description`: Option[String],
  `createdAt`: Long,
  `updatedAt`: Long
)
