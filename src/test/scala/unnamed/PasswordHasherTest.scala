/*
 * Checks that PasswordHasher verifies a password only against its own hash, and returns false, not
 * an exception, for a malformed hash.
 */
package unnamed

class PasswordHasherTest extends munit.FunSuite:

  test("a hashed password verifies, another password and a malformed hash do not") {
    val hash = PasswordHasher.hashPassword("s3cret-pass")
    assert(PasswordHasher.verifyPassword("s3cret-pass", hash))
    assert(!PasswordHasher.verifyPassword("other-pass", hash))
    assert(!PasswordHasher.verifyPassword("s3cret-pass", "not-a-bcrypt-hash"))
  }
