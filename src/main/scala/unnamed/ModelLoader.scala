package unnamed

import scala.util.Try

/**
 * Implementations must define analyze and isAvailable. getVersion returns None unless
 * overridden.
 */
trait ModelLoader {

  /**
   * Analyses the given text for the given language.
   *
   * @return Try[NlpAnalysis] the loaded NLP document, or a failure
   */
  def analyze(text: String, language: Option[String]): Try[NlpAnalysis]

  /**
   * Gets the underlying NLP library version string or None if there is no version.
   * @return version string
   */
  def getVersion: Option[String] = None

  /**
   * Checks if this NLP service is available and ready to run on this system.
   * @return true if the NLP library is available, false otherwise
   */
  def isAvailable: Boolean
}
