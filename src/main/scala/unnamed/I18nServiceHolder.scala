package unnamed

import com.typesafe.scalalogging.LazyLogging
import unnamed.HeftyConfig.I18nCompanion

import java.nio.file.Paths

object I18nServiceHolder extends LazyLogging:

  // Fallback used when no service has been installed.
  // Uses the compiled defaults.
  private val fallbackService: I18nService = I18nService(I18nCompanion.create(I18nCompanion.defaultLanguage, I18nCompanion.defaultAvailableLanguages), Paths.get(""), getClass.getClassLoader, () => List.empty)

  /**
   * Volatile so an install on one thread is seen by readers on others; until then getService
   * returns fallbackService.
   */
  @volatile var installedService: Option[I18nService] = None

  def getService: I18nService = installedService.getOrElse(fallbackService)
