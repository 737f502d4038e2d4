/*
 * Generates random tokens and ULIDs and hashes strings to hex; both token methods draw from one
 * shared strong SecureRandom instance.
 */
package unnamed

import java.nio.charset.StandardCharsets
import java.security.{MessageDigest, SecureRandom}
import java.util.Base64
import com.github.f4b6a3.ulid.UlidCreator

object TokenUtils {

  private val secureRandom = SecureRandom.getInstanceStrong

  /**
   * The 32 random bytes become a 43-character URL-safe Base64 string with no padding.
   */
  def generateToken(): String = {
    val bytes = new Array[Byte](32)
    secureRandom.nextBytes(bytes)
    Base64.getUrlEncoder.withoutPadding().encodeToString(bytes)
  }

  def sha256Hex(s: String): String = {
    val digest = MessageDigest.getInstance("SHA-256")
    val hash   = digest.digest(s.getBytes(StandardCharsets.UTF_8))
    // Each byte becomes two lowercase hex digits, so the 32-byte digest always gives 64
    // characters.
    hash.map("%02x".format(_)).mkString
  }

  def generateHexToken(): String = {
    val bytes = new Array[Byte](32)
    secureRandom.nextBytes(bytes)
    bytes.map("%02x".format(_)).mkString
  }

  def newUlid(): String = UlidCreator.getUlid.toString
}
