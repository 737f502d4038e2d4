/*
 * Encrypts a UTF-8 string into a file and decrypts it back with AES-GCM, using a key stretched by
 * PBKDF2 from a password and a fresh salt. Both directions resolve the password the same way, then
 * derive the key from it and the salt stored in the file. Every failure, such as IO, a wrong
 * password or altered bytes, comes back as a Failure instead of a thrown exception.
 */
package unnamed

import com.typesafe.scalalogging.LazyLogging
import java.net.InetAddress
import java.nio.ByteBuffer
import java.nio.file.{Files, Path}
import java.security.{MessageDigest, SecureRandom}
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.{GCMParameterSpec, PBEKeySpec, SecretKeySpec}
import scala.util.Try

/**
 * AES-256-GCM file encryption with PBKDF2-HMAC-SHA256 key derivation.
 *
 * On-disk layout (1 + 12 + 16 + N + 16 bytes):
 *   [version:1][iv:12][salt:16][ciphertext:N][tag:16]
 */
object FileCipher extends LazyLogging:

  /**
   * readDecrypted rejects any other leading byte before it derives a key.
   */
  private val Version: Byte      = 0x01
  private val GcmIvBytes         = 12
  private val SaltBytes          = 16
  private val GcmTagBits         = 128
  /**
   * Both directions must use the same count, or the derived key differs and old files no longer
   * decrypt.
   */
  private val Pbkdf2Iterations   = 600_000
  private val KeyBits            = 256

  /** Encrypt plaintext and write to @p path.
    *
    * Fallback password: when the caller passes none or an empty one, we derive
    * one from `<hostname>:<absolute keyPath>` SHA-256-hashed to 64 hex chars. If
    * hostname lookup fails we fall back to the literal "hefty" string rather
    * than throwing.
    */
  def writeEncrypted(plaintext: String, path: Path, password: Option[String], keyPath: Path): Try[Unit] =
    val pt = plaintext.getBytes("UTF-8")
    Try {
      // A new salt and IV on each write make two writes of the same text differ; both go in the
      // header because reading needs them.
      val salt     = randomBytes(SaltBytes)
      val iv       = randomBytes(GcmIvBytes)
      val pw       = resolvePassword(password, keyPath)
      val keySpec  = deriveKey(pw, salt)
      val cipher   = Cipher.getInstance("AES/GCM/NoPadding")
      cipher.init(Cipher.ENCRYPT_MODE, keySpec, new GCMParameterSpec(GcmTagBits, iv))
      // For a 5-byte text, ct is 21 bytes, so the buffer is 1+12+16+21 = 50.
      val ct       = cipher.doFinal(pt) // ciphertext || tag
      val out      = ByteBuffer.allocate(1 + GcmIvBytes + SaltBytes + ct.length)
      out.put(Version)
      out.put(iv)
      out.put(salt)
      out.put(ct)
      Files.write(path, out.array())
      ()
    }

  /** Read a file written by @p writeEncrypted and return the plaintext. */
  def readDecrypted(path: Path, password: Option[String], keyPath: Path): Try[String] =
    Try {
      val bytes  = Files.readAllBytes(path)
      val buf    = ByteBuffer.wrap(bytes)
      // An empty or truncated file makes these reads throw BufferUnderflowException, which Try
      // catches.
      val ver    = buf.get()
      if ver != Version then
        throw new IllegalArgumentException(s"Unsupported encryption version: $ver")
      val iv     = new Array[Byte](GcmIvBytes); buf.get(iv)
      val salt   = new Array[Byte](SaltBytes); buf.get(salt)
      // Holds the ciphertext and tag together; doFinal checks the tag and throws on a wrong key or
      // changed bytes.
      val rest   = new Array[Byte](buf.remaining()); buf.get(rest)
      val pw     = resolvePassword(password, keyPath)
      val key    = deriveKey(pw, salt)
      val cipher = Cipher.getInstance("AES/GCM/NoPadding")
      cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(GcmTagBits, iv))
      cipher.doFinal(rest)
    }.map(new String(_, "UTF-8"))

  private def deriveKey(password: String, salt: Array[Byte]): SecretKeySpec =
    val spec = new PBEKeySpec(
      password.toCharArray,
      salt,
      Pbkdf2Iterations,
      KeyBits,
    )
    val factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
    val raw     = factory.generateSecret(spec).getEncoded
    new SecretKeySpec(raw, "AES")

  private def resolvePassword(explicit: Option[String], path: Path): String =
    // An empty password counts the same as None.
    explicit.filter(_.nonEmpty).getOrElse(defaultPassword(path))

  private def defaultPassword(path: Path): String =
    val hostname = Try(localHostName).getOrElse(defaultHostName)
    val abs      = path.toAbsolutePath.toString
    val payload  = s"$hostname:$abs"
    val md       = MessageDigest.getInstance("SHA-256")
    // Formats each of the 32 digest bytes as two hex digits, giving 64 characters.
    md.digest(payload.getBytes("UTF-8")).map(b => f"$b%02x").mkString

  private def localHostName: String =
    InetAddress.getLocalHost.getHostName

  private def defaultHostName: String = "hefty"

  private def randomBytes(n: Int): Array[Byte] =
    val arr = new Array[Byte](n)
    new SecureRandom().nextBytes(arr)
    arr
