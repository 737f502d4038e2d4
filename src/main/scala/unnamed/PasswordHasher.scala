/*
 * Hashes passwords with bcrypt and a fresh random salt; verification returns false for a malformed
 * stored hash instead of throwing.
 */
package unnamed

import org.mindrot.jbcrypt.BCrypt

object PasswordHasher:
  def hashPassword(password: String): String = BCrypt.hashpw(password, BCrypt.gensalt())

  def verifyPassword(password: String, hash: String): Boolean =
    try
      BCrypt.checkpw(password, hash)
    catch
      case _: IllegalArgumentException => false
