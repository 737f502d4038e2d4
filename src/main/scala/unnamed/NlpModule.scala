package unnamed

import com.typesafe.scalalogging.LazyLogging

/** The OpenNLP text annotator used by knowledge ingest, import and enrichment. */
trait NlpModule extends LazyLogging:

  def getCfg: HeftyConfig

  private lazy val nlpService: ModelLoader =
    TextAnnotator(getCfg.nlp, OpenNlpModelLoader(getCfg.nlp))

  def getNlpService: ModelLoader = nlpService

end NlpModule
