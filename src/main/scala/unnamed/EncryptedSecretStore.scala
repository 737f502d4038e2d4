package unnamed

import com.typesafe.scalalogging.LazyLogging

import scala.util.{Failure, Success, Try}

/**
 * Keeps one encrypted file per user under dataDir/secrets. The user name appears only as a hash in
 * file names and logs.
 */
class EncryptedSecretStore(dataDir: java.nio.file.Path) extends SecretStore with LazyLogging:

  import UserSecrets.given
  import SecretEntry.*
  import io.circe.parser.decode
  import io.circe.syntax.*

  private def secretsDir: java.nio.file.Path =
    val dir = dataDir.resolve("secrets")
    // Permissions are set only when this call creates the directory, so an existing directory
    // keeps its own. Without POSIX support the restriction is skipped.
    if !java.nio.file.Files.exists(dir) then
      java.nio.file.Files.createDirectories(dir)
      try java.nio.file.Files.setPosixFilePermissions(dir,
        java.nio.file.attribute.PosixFilePermissions.fromString("rwx------"))
      catch
        case _: UnsupportedOperationException => ()
    dir

  private def secretFile(user: String): java.nio.file.Path =
    dataDir.resolve("secrets").resolve(s"${sha256Prefix(user)}.enc")

  /** Legacy plaintext path used to locate existing files for migration.
    * New writes never target this path.
    */
  private def legacySecretFile(user: String): java.nio.file.Path =
    dataDir.resolve("secrets").resolve(s"${sha256Prefix(user)}.json")

  private def sha256Prefix(s: String): String =
    val md = java.security.MessageDigest.getInstance("SHA-256")
    val hash = md.digest(s.getBytes("UTF-8"))
    // Each byte formats as two hex digits, so 32 digits cover the first 16 digest bytes.
    hash.map(b => f"$b%02x").mkString.take(32)

  private def readFile(path: java.nio.file.Path): String =
    java.nio.file.Files.readString(path)

  /** Load and decrypt the secrets file for a user.
    *
    * On first access with the encrypted path, a legacy plaintext file
    * ([[sha256Prefix]].json) is migrated automatically: its contents are
    * read, encrypted, written to the new .enc path, and the plaintext
    * file is deleted.
    */
  override def loadSecrets(user: String): Try[UserSecrets] =
    val encFile = secretFile(user)
    val legacyFile = legacySecretFile(user)

    // The .enc file wins, so when both exist the legacy file is neither read nor deleted.
    if java.nio.file.Files.exists(encFile) then
      // Decrypt and parse failures both yield a Failure, so a later saveSecret does not
      // replace the existing file.
      FileCipher.readDecrypted(encFile, None, dataDir).flatMap { plaintext =>
        decode[UserSecrets](plaintext) match
          case Right(userSecrets) => Success(userSecrets)
          case Left(e) =>
            logger.warn("Failed to parse decrypted secrets for user: {}", e.getMessage)
            Failure(new IllegalStateException(s"Failed to parse decrypted secrets: ${e.getMessage}", e))
      }.recoverWith {
        case e: Throwable =>
          logger.warn("Failed to decrypt secrets file: {}", e.getMessage)
          Failure(e)
      }
    else if java.nio.file.Files.exists(legacyFile) then
      logger.info("Migrating legacy plaintext secrets to encrypted format (hash: {})", sha256Prefix(user).take(8))
      // A read error here propagates as a Failure, unlike the .enc branch.
      Try(readFile(legacyFile)).flatMap { content =>
        decode[UserSecrets](content) match
          case Right(userSecrets) =>
            // The legacy file is deleted only after the encrypted write succeeds. A failed write
            // is ignored and the file stays, so the next load retries.
            writeSecrets(user, userSecrets).foreach { _ =>
              try java.nio.file.Files.deleteIfExists(legacyFile)
              catch
                case e: Exception =>
                  logger.warn("Failed to remove legacy secrets file: {}", e.getMessage)
            }
            Success(userSecrets)
          case Left(e) =>
            logger.warn("Failed to parse legacy secrets file: {}", e.getMessage)
            Failure(new IllegalStateException(s"Failed to parse legacy secrets file: ${e.getMessage}", e))
      }
    else
      Success(UserSecrets.empty)

  /** Removes the named secret when present; yields whether it existed. */
  override def deleteSecret(user: String, name: String): Try[Boolean] =
    loadSecrets(user).flatMap { userSecrets =>
      if !userSecrets.secrets.contains(name) then Success(false)
      else writeSecrets(user, UserSecrets(userSecrets.secrets - name)).map(_ => true)
    }

  override def saveSecret(user: String, name: String, value: String, description: Option[String]): Try[Unit] =
    loadSecrets(user).flatMap { userSecrets =>
      // An existing name fails instead of replacing the entry.
      userSecrets.secrets.get(name) match
        case Some(_) =>
          Failure(new IllegalArgumentException(
            s"Secret '$name' already exists. Secrets cannot be overwritten."))
        case None =>
          val now = System.currentTimeMillis()
          val entry = SecretEntry(key = name, value = value, description = description,
            createdAt = now, updatedAt = now)
          writeSecrets(user, UserSecrets(userSecrets.secrets + (name -> entry)))
    }

  override def listSecrets(user: String): Try[List[SecretMeta]] =
    // Returns metadata only, sorted by key.
    loadSecrets(user).map { userSecrets =>
      userSecrets.secrets.values
        .map(entry => SecretMeta(entry.key, entry.description, entry.createdAt, entry.updatedAt))
        .toList
        .sortBy(_.key)
    }

  /** Encrypt and persist the user secrets file.
    *
    * Uses [[FileCipher.writeEncrypted]] for encryption, then restricts
    * POSIX permissions to owner-only.
    */
  private def writeSecrets(user: String, userSecrets: UserSecrets): Try[Unit] =
    Try(secretsDir).flatMap { _ =>
      val file = secretFile(user)
      val json = userSecrets.asJson.spaces2
      FileCipher.writeEncrypted(json, file, None, dataDir).map { _ =>
        // *.enc files should contain only owner-readable permissions
        try java.nio.file.Files.setPosixFilePermissions(file,
          java.nio.file.attribute.PosixFilePermissions.fromString("rw-------"))
        catch
          case _: UnsupportedOperationException => ()
        logger.debug("Saved {} encrypted secrets for user (hash: {})",
          userSecrets.secrets.size, sha256Prefix(user).take(8))
      }
    }
