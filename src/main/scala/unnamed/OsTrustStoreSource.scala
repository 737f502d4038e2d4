package unnamed

import java.security.cert.X509Certificate

/** The OS trust store as a trust source, loaded through a {@link CertificateSource} probe. */
final case class OsTrustStoreSource(private val probe: CertificateSource) extends TrustSource {
  /**
   * This fixed name labels the entry in the summary and logs.
   */
  override def getName: String = "os-trust-store"

  /**
   * A probe failure passes through as a Failure, and the installer records its cause.
   */
  override def loadCertificates(): scala.util.Try[List[X509Certificate]] = probe.loadCertificates
}

object OsTrustStoreSource {
  /**
   * This overload accepts only the default probe object, while the constructor takes any
   * CertificateSource.
   */
  def apply(probe: DefaultSystemTrustStoreProbe.type): OsTrustStoreSource = new OsTrustStoreSource(probe)
}
