/*
 * Contract for a named provider of certificates whose loading can fail, reported through Try.
 */
package unnamed

import java.security.cert.X509Certificate
import scala.util.Try

trait TrustSource:
  def getName: String
  def loadCertificates(): Try[List[X509Certificate]]
