/*
 * Reads every PEM certificate from one file. The name is the override if one is given, otherwise
 * "pem-file:" plus the path. Read and parse errors come back as a Failure.
 */
package unnamed

import scala.util.Try
import java.nio.file.{Files, Paths}
import java.security.cert.X509Certificate
import CertificateParser.parsePemCertificates

final case class PemFileSource(path: String, overrideName: Option[String] = None) extends TrustSource {
  def getName: String = overrideName.getOrElse(pathDescription)
  
  def loadCertificates(): Try[List[X509Certificate]] = {
    Try {
      readPemFile()
    }
  }
  
  private def pathDescription: String = "pem-file:" + path
  
  private def readPemFile(): List[X509Certificate] = {
    val pem = Files.readString(Paths.get(path))
    parsePemCertificates(pem)
  }
}
