package unnamed

import java.io.ByteArrayInputStream
import java.security.cert.{CertificateFactory, X509Certificate}
import java.util.Base64

/** Parses PEM text into X.509 certificates. A single PEM text may hold many certificates
 * (a bundle), each its own BEGIN/END block. */
object CertificateParser {

  private val Begin = "-----BEGIN CERTIFICATE-----"
  private val End = "-----END CERTIFICATE-----"

  def parsePemCertificates(text: String): List[X509Certificate] = {
    val factory = CertificateFactory.getInstance("X.509")
    val certificates = List.newBuilder[X509Certificate]

    var remaining = text
    while (remaining.contains(Begin)) {
      val start = remaining.indexOf(Begin)
      // END is searched from start, so an END before the first BEGIN is never matched.
      val end = remaining.indexOf(End, start)
      // A BEGIN with no END stops parsing, and certificates parsed before it are kept.
      if (end < 0) {
        remaining = ""
      } else {
        val body = remaining.substring(start + Begin.length, end).trim
        // The MIME decoder skips line breaks; `Base64.getDecoder` alone rejects any
        // non-alphabet character, and a PEM body routinely contains them.
        val der = Base64.getMimeDecoder.decode(body)
        // Malformed Base64 or DER throws here, so the whole call fails with no partial list.
        certificates.addOne(factory.generateCertificate(new ByteArrayInputStream(der)).asInstanceOf[X509Certificate])
        // Parsing resumes after END, and text outside blocks is ignored.
        remaining = remaining.substring(end + End.length)
      }
    }
    certificates.result()
  }
}
