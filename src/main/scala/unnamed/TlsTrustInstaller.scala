package unnamed

import com.typesafe.scalalogging.LazyLogging
import org.apache.pekko.actor.ActorSystem
import org.apache.pekko.http.scaladsl.{ConnectionContext, Http}
import unnamed.CompositeTrustManager.NamedTrustManager
import unnamed.TrustLoadModels.{TrustLoadEntry, TrustLoadSummary}

import java.security.cert.X509Certificate
import java.security.{KeyStore, MessageDigest}
import java.util.HexFormat
import java.util.concurrent.atomic.{AtomicBoolean, AtomicReference}
import javax.net.ssl.{SSLContext, TrustManagerFactory, X509TrustManager}
import scala.collection.mutable
import scala.util.{Failure, Success, Try}

/** Merges the JVM default trust store with configured [[TrustSource]]s into a
 * [[CompositeTrustManager]], and installs an SSL context built on it as the JVM's default
 * for client-side TLS (see [[installAsJvmDefault]]). */
object TlsTrustInstaller extends LazyLogging {

  private val JvmDefaultSourceName = "jvm-default-cacerts"

  /**
   * Among concurrent callers of installAsJvmDefault, compareAndSet lets exactly one through to install.
   */
  private val installed = new AtomicBoolean(false)
  /**
   * Stays None until the winning install stores its summary.
   */
  private val installedSummaryRef = new AtomicReference[Option[TrustLoadSummary]](None)

  /** The default trust sources: the bundled source, then the OS trust store. */
  val standardSources: List[TrustSource] =
    List(BundledCaTrustSource, OsTrustStoreSource(DefaultSystemTrustStoreProbe))

  /**
   * Loads [[TrustSource]]s in order, deduplicating anchors across sources by the SHA-256
   * of their DER encoding; the first occurrence wins.
   *
   * Returns the composite trust manager (JVM default trust managers first, then one per
   * configured source that contributed new anchors, in input order) plus a
   * [[TrustLoadSummary]] recording, per source, how many anchors it contributed and, for
   * a source that failed to load, the cause.
   */
  def collectTrustSources(sources: List[TrustSource]): (CompositeTrustManager, TrustLoadSummary) = {
    val orderedTrustManagers = List.newBuilder[NamedTrustManager]
    val loadEntries = List.newBuilder[TrustLoadEntry]
    val seenAnchorKeys = mutable.HashSet.empty[String]

    // Baseline: the platform trust store, mirrored behind a dedicated source name.
    val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm)
    factory.init(null.asInstanceOf[KeyStore]) // null => reuse the JVM's own roots/trust settings
    // collect drops any trust managers the factory returns that are not X509TrustManager.
    val jvmTrustManagers = factory.getTrustManagers.collect { case tm: X509TrustManager => tm }
    jvmTrustManagers.foreach(tm => orderedTrustManagers.addOne(NamedTrustManager(JvmDefaultSourceName, tm)))
    // Counts issuers across all JVM trust managers. Their fingerprints are never added to
    // seenAnchorKeys, so a source repeating a JVM root still counts it as new.
    val jvmIssuerCount = jvmTrustManagers.flatMap(_.getAcceptedIssuers).length
    loadEntries.addOne(TrustLoadEntry(JvmDefaultSourceName, jvmIssuerCount, failureCause = None))
    logger.debug("Trust source {} contributed {} anchors", JvmDefaultSourceName, jvmIssuerCount)

    // Sources run in list order, and an earlier source gets the credit for a certificate that
    // sources share.
    sources.foreach { source =>
      source.loadCertificates() match {
        case Failure(failure) =>
          // A failing source is recorded with zero anchors and its cause, and later sources still
          // load.
          loadEntries.addOne(TrustLoadEntry(source.getName, anchorCount = 0, failureCause = Some(describeError(failure))))
          logger.debug("Trust source {} failed to load: {}", source.getName, describeError(failure))

        // An empty result counts as loaded with zero anchors and no failure cause.
        case Success(certificates) if certificates.isEmpty =>
          loadEntries.addOne(TrustLoadEntry(source.getName, anchorCount = 0, failureCause = None))
          logger.warn("Skipped trust source {}: no certificates parsed", source.getName)

        case Success(certificates) =>
          val newAnchors = {
            // De-duplicate by the full certificate encoding (SHA-256 of the DER), not by
            // subject or public key; the first occurrence wins.
            val distinctByEncoding = mutable.LinkedHashMap.empty[String, X509Certificate]
            for (certificate <- certificates) {
              // The key is the lowercase hex of a 32-byte digest, so 64 characters.
              val fingerprint = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded))
              distinctByEncoding.getOrElseUpdate(fingerprint, certificate)
            }
            // The map has already collapsed repeats within this source, keeping first-seen order.
            // This drops fingerprints that earlier sources claimed.
            distinctByEncoding.toList.filterNot { case (fingerprint, _) => seenAnchorKeys.contains(fingerprint) }
          }
          newAnchors.foreach { case (fingerprint, _) => seenAnchorKeys.addOne(fingerprint) }

          // A source whose anchors all duplicate certificates already provided by an
          // earlier source contributes no new anchors and no trust manager.
          if (newAnchors.isEmpty) {
            loadEntries.addOne(TrustLoadEntry(source.getName, anchorCount = 0, failureCause = None))
            logger.debug("Trust source {}: all {} certificates already provided by earlier sources", source.getName, certificates.size)
          } else {
            val sourceAnchors = newAnchors.map { case (_, certificate) => certificate }

            val sourceKeyStore = KeyStore.getInstance(KeyStore.getDefaultType)
            // Loading with nulls initializes an empty store, and setCertificateEntry needs an
            // initialized store.
            sourceKeyStore.load(null, null) // start empty
            sourceAnchors.zipWithIndex.foreach { case (certificate, index) =>
              // Each source gets its own key store, so aliases repeating across sources cannot
              // collide.
              sourceKeyStore.setCertificateEntry(s"hefty-tls-anchor-$index", certificate)
            }
            val sourceTrustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm)
            sourceTrustManagerFactory.init(sourceKeyStore)
            // This exception escapes collectTrustSources, unlike a load failure.
            val trustManager = sourceTrustManagerFactory.getTrustManagers
              .collectFirst { case tm: X509TrustManager => tm }
              .getOrElse(throw new IllegalStateException("TrustManagerFactory produced no X509TrustManager"))
            // Mirrored behind the source's own name.
            orderedTrustManagers.addOne(NamedTrustManager(source.getName, trustManager))

            // Counts only distinct new anchors. For example, 5 parsed with 1 internal repeat and 1
            // seen earlier gives 3.
            loadEntries.addOne(TrustLoadEntry(source.getName, anchorCount = newAnchors.size, failureCause = None))
            logger.debug("Trust source {} contributed {} anchors", source.getName, newAnchors.size)
          }
      }
    }

    (new CompositeTrustManager(orderedTrustManagers.result()), TrustLoadSummary(loadEntries.result()))
  }

  /**
   * Installs `context` as the JVM-wide default SSL context, and also, best-effort, as the
   * Pekko HTTP client default.
   *
   * Only the first call in a process installs; later calls are no-ops.
   *
   * A failure to set the Pekko default is logged as a warning and not rethrown, so the
   * JVM-default installation stays in effect. After installing, the summary is logged at
   * INFO level and each source that did not load is logged as a warning.
   */
  def installAsJvmDefault(
    context: SSLContext,
    summary: TrustLoadSummary
  )(using
    system: ActorSystem
  ): Unit =
    if (installed.compareAndSet(false, true)) {
      installedSummaryRef.set(Some(summary))

      // Not wrapped in Try, so a failure here propagates. The flag is already true, so no later
      // call retries.
      SSLContext.setDefault(context)
      // Only this Pekko step is best-effort.
      Try(Http(system.classicSystem).setDefaultClientHttpsContext(ConnectionContext.httpsClient(context))) match {
        case Success(_) =>
          ()
        case Failure(failure) =>
          logger.warn(
            "Could not set the Pekko default client HTTPS context (the JVM default context still applies): {}",
            describeError(failure)
          )
      }

      logger.info("Installed merged TLS trust as JVM default: {}", summary.summarize)
      // Warnings go only to entries that are not loaded.
      summary.entries.filterNot(_.isLoaded).foreach(entry => logger.warn("TLS trust source not loaded: {}", entry.describe))
    } else {
      logger.debug("Merged TLS trust already installed as JVM default; skipping repeated install")
    }

  /** The error's message, or its `toString` when the message is `null`. */
  private def describeError(error: Throwable): String =
    // getMessage may be null, and toString still gives the class name.
    Option(error.getMessage).getOrElse(error.toString)
}
