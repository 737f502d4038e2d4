package unnamed

import com.typesafe.scalalogging.LazyLogging
import opennlp.tools.chunker.ChunkerModel
import opennlp.tools.langdetect.LanguageDetectorModel
import opennlp.tools.lemmatizer.LemmatizerModel
import opennlp.tools.namefind.TokenNameFinderModel
import opennlp.tools.postag.POSModel
import opennlp.tools.sentdetect.SentenceModel
import opennlp.tools.tokenize.TokenizerModel

import java.io.InputStream
import java.nio.file.{Files, Paths}
import java.util.Properties
import java.util.concurrent.ConcurrentHashMap
import scala.jdk.CollectionConverters.*
import scala.util.{Failure, Success, Try, Using}

/**
 * Finds and loads OpenNLP models for TextAnnotator. A model comes from the configured model
 * directory when a file of the classic name is there (for example en-sent.bin, en-ner-person.bin),
 * else from the classpath, where the opennlp-models-* jars of Maven Central put their .bin files
 * and a model.properties naming each. A model found in neither place gives None, and the
 * annotator skips that step.
 */
class OpenNlpModelLoader(config: HeftyConfig.Nlp) extends LazyLogging {

  /** Loaded models by key, kept only when cacheModels is set; a missing model is cached as None. */
  private val cache = new ConcurrentHashMap[String, Option[AnyRef]]()

  /** Names of the model files on the classpath, read from every model.properties resource. */
  private lazy val classpathModels: List[String] =
    Option(getClass.getClassLoader).toList
      .flatMap(_.getResources("model.properties").asScala.toList)
      .flatMap { url =>
        Try(Using.resource(url.openStream()) { in =>
          val props = Properties()
          props.load(in)
          Option(props.getProperty("model.name")).map(_.trim)
        }).toOption.flatten
      }

  def loadSentenceModel(language: String): Option[SentenceModel] =
    load(s"sentence-$language", s"$language-sent.bin", s"opennlp-$language-ud-", "-sentence-")(SentenceModel(_))

  def loadTokenizerModel(language: String): Option[TokenizerModel] =
    load(s"tokenizer-$language", s"$language-token.bin", s"opennlp-$language-ud-", "-tokens-")(TokenizerModel(_))

  def loadPosModel(language: String): Option[POSModel] =
    load(s"pos-$language", s"$language-pos-maxent.bin", s"opennlp-$language-ud-", "-pos-")(POSModel(_))

  def loadLemmatizerModel(language: String): Option[LemmatizerModel] =
    load(s"lemmatizer-$language", s"$language-lemmatizer.bin", s"opennlp-$language-ud-", "-lemmas-")(LemmatizerModel(_))

  def loadChunkerModel(language: String): Option[ChunkerModel] =
    load(s"chunker-$language", s"$language-chunker.bin", s"opennlp-$language-", "-chunker")(ChunkerModel(_))

  def loadNerModel(language: String, entityType: String): Option[TokenNameFinderModel] =
    load(s"ner-$language-$entityType", s"$language-ner-$entityType.bin", s"opennlp-$language-", s"-ner-$entityType")(TokenNameFinderModel(_))

  /** The language detector covers every language, so it takes none. */
  def loadLanguageDetectorModel(): Option[LanguageDetectorModel] =
    load("langdetect", "langdetect-183.bin", "langdetect", "")(LanguageDetectorModel(_))

  private def load[M <: AnyRef](key: String, fileName: String, prefix: String, part: String)(
      read: InputStream => M
  ): Option[M] =
    def find(): Option[M] =
      val fromDirectory = config.modelDirectory
        .map(dir => Paths.get(dir).resolve(fileName))
        .filter(Files.isRegularFile(_))
        .map(path => (path.toString, () => Files.newInputStream(path)))
      val fromClasspath = classpathModels
        .find(name => name.startsWith(prefix) && name.contains(part) && name.endsWith(".bin"))
        .flatMap(name => Option(getClass.getClassLoader.getResource(name)).map(url => (name, () => url.openStream())))
      fromDirectory.orElse(fromClasspath) match
        case None =>
          logger.debug("No OpenNLP model found for {}", key)
          None
        case Some((source, open)) =>
          Try(Using.resource(open())(read)) match
            case Success(model) =>
              logger.debug("Loaded OpenNLP model {} from {}", key, source)
              Some(model)
            case Failure(e) =>
              logger.warn("Failed to load OpenNLP model {} from {}: {}", key, source, e.getMessage)
              None
    if config.cacheModels then cache.computeIfAbsent(key, _ => find()).asInstanceOf[Option[M]]
    else find()
}
