/*
 * Combines named X509 trust managers so that a certificate chain is trusted when any one of them
 * accepts it. Client and server checks share one helper that tries the delegates in list order and
 * collects each rejection message tagged with its source name. If every delegate rejects, one
 * CertificateException lists all the reasons.
 */
package unnamed

import javax.net.ssl.X509TrustManager
import java.security.cert.{CertificateException, X509Certificate}
import unnamed.CompositeTrustManager.NamedTrustManager

final class CompositeTrustManager(delegates: List[NamedTrustManager]) extends X509TrustManager {

  require(delegates.nonEmpty, "a composite trust manager needs at least one delegate")

  override def checkClientTrusted(certificates: Array[X509Certificate], authType: String): Unit =
    checkWithDelegates("client", _.checkClientTrusted(certificates, authType))

  override def checkServerTrusted(certificates: Array[X509Certificate], authType: String): Unit =
    checkWithDelegates("server", _.checkServerTrusted(certificates, authType))

  override def getAcceptedIssuers: Array[X509Certificate] =
    // Issuers are concatenated in delegate order without removing duplicates.
    delegates.flatMap(_.manager.getAcceptedIssuers).toArray

  private def checkWithDelegates(kind: String, check: X509TrustManager => Unit): Unit = {
    val failures = List.newBuilder[String]
    // exists stops at the first acceptor, so later delegates are never called. Only
    // CertificateException counts as a rejection, and any other exception propagates at once.
    val accepted = delegates.exists { d =>
      try {
        check(d.manager)
        true
      } catch {
        case ex: CertificateException =>
          failures += s"${d.sourceName}: ${ex.getMessage}"
          false
      }
    }
    if (!accepted)
      throw new CertificateException(
        s"$kind certificate chain rejected by every trust source: " +
          failures.result().mkString("; ")
      )
  }
}

object CompositeTrustManager {
  final case class NamedTrustManager(sourceName: String, manager: X509TrustManager)
}
