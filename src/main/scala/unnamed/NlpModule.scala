package unnamed

import com.typesafe.scalalogging.LazyLogging

import java.nio.file.Path

/** The OpenNLP text annotator used by knowledge ingest, import and enrichment. */
trait NlpModule extends LazyLogging:

  def getDataDir: Path
  def getCfg: HeftyConfig

  private lazy val nlpService: ModelLoader =
    TextAnnotator(getCfg.nlp, OpenNlpModelLoader(getCfg.nlp, getDataDir))

  def getNlpService: ModelLoader = nlpService

end NlpModule
