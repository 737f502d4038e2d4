/*
 * Loads trust certificates from a PEM bundle on the classpath, and loadCertificates runs
 * readBundle inside Try so that a missing resource or a parse error becomes a Failure.
 */
package unnamed

import java.io.IOException
import java.nio.charset.StandardCharsets
import java.security.cert.X509Certificate
import scala.util.Try

object BundledCaTrustSource extends TrustSource:
  private val ResourcePath = "tls/ca-bundle.pem"

  override val getName: String = "bundled-ca-bundle"

  override def loadCertificates(): Try[List[X509Certificate]] =
    Try(readBundle())

  // Reads the PEM bundle shipped on the classpath and parses every certificate in it.
  private def readBundle(): List[X509Certificate] =
    // A null stream means the resource is absent, and it becomes an IOException that Try captures.
    val in = Option(getClass.getClassLoader.getResourceAsStream(ResourcePath))
      .getOrElse(throw new IOException(s"classpath resource ${ResourcePath} not found"))
    // The finally block closes the stream even when decoding or parsing throws.
    try
      val pem = String(in.readAllBytes(), StandardCharsets.UTF_8)
      CertificateParser.parsePemCertificates(pem)
    finally
      in.close()
