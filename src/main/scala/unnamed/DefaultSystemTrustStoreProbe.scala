package unnamed

import com.typesafe.scalalogging.LazyLogging

import java.io.IOException
import java.nio.file.{Files, Path, Paths}
import java.security.KeyStore
import java.security.cert.X509Certificate
import java.util.Locale
import scala.jdk.CollectionConverters._
import scala.util.{Failure, Try}

/**
 * Locates and loads the default trust store of the platform the JVM is running on:
 *
 *  - Windows: the OS root store, exposed by the JVM as the `Windows-ROOT` `KeyStore` type.
 *  - macOS: the `KeychainStore` `KeyStore` type, with `/etc/ssl/cert.pem` as a fallback when the
 *    Keychain store is unavailable.
 *  - Linux: the first well-known CA-bundle path present on disk, falling back to the `*.pem` files
 *    under `/etc/ssl/certs`.
 *
 * Load problems are returned as a `Failure`.
 */
object DefaultSystemTrustStoreProbe extends LazyLogging with CertificateSource {

  private val osName = System.getProperty("os.name", "").toLowerCase(Locale.ROOT)

  /** Common CA-bundle locations, first one present on disk wins. */
  private val linuxBundlePaths = List(
    "/etc/ssl/certs/ca-certificates.crt",
    "/etc/pki/tls/certs/ca-bundle.crt",
    "/etc/ssl/ca-bundle.pem",
    "/etc/pki/ca-trust/extracted/pem/tls-ca-bundle.pem"
  )

  /** Per-certificate directory, used when no single bundle file is present. */
  private val linuxPemDir = "/etc/ssl/certs"

  private val macPemFallback = "/etc/ssl/cert.pem"

  override def loadCertificates: Try[List[X509Certificate]] =
    if (osName.contains("win")) loadKeyStore("Windows-ROOT")
    else if (osName.contains("mac") || osName.contains("darwin"))
      // Any Keychain failure switches to the PEM file, so the warning already logged by
      // loadOrLogFailure is followed by this second one.
      loadKeyStore("KeychainStore").recoverWith { case err =>
        logger.warn(
          "macOS KeychainStore unavailable ({}), falling back to {}",
          errorMessage(err),
          macPemFallback
        )
        loadPemFile(macPemFallback)
      }
    else linuxCertificates

  private def linuxCertificates: Try[List[X509Certificate]] =
    // Every path is checked and each missing one is logged, even after a hit. List order sets
    // priority.
    linuxBundlePaths.flatMap { p =>
      if (Files.exists(Paths.get(p))) Some(p)
      else {
        logger.debug("System CA bundle path {} does not exist", p)
        None
      }
    }.headOption match {
      case Some(p) => loadPemFile(p)
      case None    =>
        val path = Paths.get(linuxPemDir)
        // A missing store comes back as a Failure rather than a thrown exception, matching the
        // other loaders.
        if (!Files.isDirectory(path)) Failure(
          new IOException(
            s"no system trust store found: none of ${linuxBundlePaths.mkString(", ")} exists and $linuxPemDir is missing"
          )
        )
        else {
          logger.debug("No Linux CA bundle file found; scanning {}", linuxPemDir)
          loadOrLogFailure(linuxPemDir) {
            // Only files ending in .pem are read from the directory.
            Try(PemDirectorySource.readPemFiles(path, List(".pem")))
          }
        }
    }

  private def loadKeyStore(storeType: String): Try[List[X509Certificate]] =
    loadOrLogFailure(storeType) {
      Try {
        val ks = KeyStore.getInstance(storeType)
        // These store types are filled by the platform, so no stream or password is passed.
        ks.load(null, null)
        ks.aliases().asScala.toList.flatMap { alias =>
          // Entries with no certificate, or with a non-X.509 one, are dropped rather than failing
          // the load.
          Option(ks.getCertificate(alias)) match {
            case Some(cert: X509Certificate) => Some(cert)
            case _                           => None
          }
        }
      }
    }

  def loadPemFile(path: String): Try[List[X509Certificate]] =
    loadOrLogFailure(path) {
      Try(CertificateParser.parsePemCertificates(Files.readString(Paths.get(path))))
    }

  private def loadOrLogFailure[R](source: String)(load: => Try[R]): Try[R] =
    load match {
      case f @ Failure(e) =>
        logger.warn("Failed to load system trust store from {}: {}", source, errorMessage(e))
        f
      case ok => ok
    }

  /**
   * getMessage may be null, so toString keeps the log line readable.
   */
  private[unnamed] def errorMessage(e: Throwable): String = Option(e.getMessage).getOrElse(
    e.toString
  )
}
