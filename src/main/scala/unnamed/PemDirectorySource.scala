/*
 * Collects X.509 certificates from every file in a directory whose name ends in .pem or .crt. The
 * case class checks that the path is a directory and passes it to readPemFiles, which filters and
 * sorts the file names, then parses each file with CertificateParser. Any exception is caught by
 * Try and comes back as a Failure.
 */
package unnamed

import scala.util.Try
import java.nio.file.{Files, NoSuchFileException, Path, Paths}
import java.security.cert.X509Certificate
import scala.jdk.CollectionConverters.*
import java.util.Locale.ROOT
import PemDirectorySource.readPemFiles

final case class PemDirectorySource(dir: String) extends TrustSource {
  def getName: String = "pem-dir:" + dir
  
  def loadCertificates(): Try[List[X509Certificate]] = {
    Try {
      loadCertificatesFromDirectory()
    }
  }
  
  private def loadCertificatesFromDirectory(): List[X509Certificate] = {
    val path = Paths.get(dir)
    
    // A missing path or a plain file fails here with NoSuchFileException, before any listing is
    // attempted.
    if (!Files.isDirectory(path)) {
      throw new NoSuchFileException(dir)
    }
    
    readPemFiles(path, List(".pem", ".crt"))
  }
}

object PemDirectorySource {
  // Reads every file in the directory whose name ends with one of the extensions, in file name order.
  def readPemFiles(path: Path, extensions: List[String]): List[X509Certificate] = {
    val stream = Files.list(path)
    
    try {
      stream.iterator().asScala
        .filter(p => extensions.exists(ext => p.getFileName.toString.toLowerCase(ROOT).endsWith(ext)))
        .toList
        .sortBy(p => p.getFileName.toString)
        .flatMap { p =>
          val pem = Files.readString(p)
          CertificateParser.parsePemCertificates(pem)
        }
    } finally {
      // Closing in finally releases the directory handle even when reading or parsing a file
      // throws.
      stream.close()
    }
  }
}
