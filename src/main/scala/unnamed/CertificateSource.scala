/*
 * Declares the contract for anything that can load a list of X.509 certificates, reporting failure
 * through Try.
 */
package unnamed

import java.security.cert.X509Certificate
import scala.util.Try

trait CertificateSource {
  def loadCertificates: Try[List[X509Certificate]]
}
