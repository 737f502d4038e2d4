package unnamed

import com.typesafe.scalalogging.LazyLogging

import java.nio.file.Path

/** The prompt catalog and the i18n service, installed where the code looks them up globally. */
trait I18nModule extends LazyLogging:

  def getDataDir: Path
  def getCfg: HeftyConfig

  private lazy val promptCatalog: PromptCatalog =
    val catalog = PromptCatalog(getCfg.i18n, getDataDir, getClass.getClassLoader)
    PromptRegistry.installedCatalog = Some(catalog)
    catalog

  private lazy val i18nService: I18nService =
    val service = I18nService(getCfg.i18n, getDataDir, getClass.getClassLoader, () => getPromptCatalog.listLanguages)
    I18nServiceHolder.installedService = Some(service)
    service

  def getPromptCatalog: PromptCatalog = promptCatalog
  def getI18nService: I18nService = i18nService

end I18nModule
