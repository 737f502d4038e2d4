/*
 * Runs an OpenNLP pipeline over one text. analyze first checks the length and requires sentence
 * and tokenizer models, then processText detects the language, splits the text into sentences and
 * tokenizes each one. It then applies whichever POS, NER, chunking and lemmatization models could
 * be loaded. Missing or failing optional steps fall back to placeholder values instead of failing
 * the call, and two mutable sets record which steps ran and which were skipped.
 */
package unnamed

import com.typesafe.scalalogging.LazyLogging
import opennlp.tools.chunker.ChunkerME
import opennlp.tools.langdetect.LanguageDetectorME
import opennlp.tools.lemmatizer.LemmatizerME
import opennlp.tools.namefind.NameFinderME
import opennlp.tools.postag.{POSTagFormat, POSTaggerME}
import opennlp.tools.sentdetect.SentenceDetectorME
import opennlp.tools.tokenize.TokenizerME

import scala.collection.mutable
import scala.util.{Try, Success, Failure}

/**
 * Multi-language text annotator implementation.
 * Processes annotation sequentially and handles missing models gracefully.
 */
class TextAnnotator(
                               config: HeftyConfig.Nlp,
                               modelManager: OpenNlpModelLoader
                               )
  extends LazyLogging with ModelLoader {

  /**
   * The Try for-comprehension stops at the first Failure: an over-long text, a missing sentence
   * model or a missing tokenizer model. A text whose length equals maxTextLength passes.
   * Exceptions thrown inside processText are also captured as a Failure.
   */
  override final def analyze(text: String, language: Option[String]): Try[NlpAnalysis] = {
    val lengthCheck: Try[Unit] =
      if (text.length > config.maxTextLength) {
          Failure(new IllegalArgumentException(
            s"Text length ${text.length} exceeds maximum allowed ${config.maxTextLength}"))
        } else Success(())

    for {
        _ <- lengthCheck
        // A None from the loader becomes a Failure carrying the IllegalStateException built by
        // sentenceModelMissing. The tokenizer lookup below works the same way.
        sentenceModel <- modelManager.loadSentenceModel(languageOrDefault(language))
          .toRight(sentenceModelMissing(language)).toTry
        tokenizerModel <- modelManager.loadTokenizerModel(languageOrDefault(language))
          .toRight(tokenizerModelMissing(language)).toTry
        doc <- Try(processText(text, sentenceModel, tokenizerModel, languageOrDefault(language)))
      } yield doc
  }

  override final def getVersion: Option[String] =
      None

    // An explicit language always wins, and config.language is used only when None is passed.
    private def languageOrDefault(language: Option[String]): String = {
      language.getOrElse(getLanguage)
    }

  /**
   * Only the configured language is checked, not a language passed to analyze.
   */
  override final def isAvailable: Boolean = {
    // The && short-circuits, so the tokenizer model is not looked up when the sentence model is
    // missing.
    modelManager.loadSentenceModel(config.language).isDefined &&
      modelManager.loadTokenizerModel(config.language).isDefined
  }

  private def sentenceModelMissing(language: Option[String]) = new IllegalStateException(
          s"Sentence model not available for language '${languageOrDefault(language)}'")

    private def tokenizerModelMissing(language: Option[String]) = new IllegalStateException(
          s"Tokenizer model not available for language '${languageOrDefault(language)}'")

    private def getLanguage = {
      config.language
    }

  /**
   * Process the input text and produce NLP annotations.
   */
  private def processText(
                           text: String,
                           sentenceModel: opennlp.tools.sentdetect.SentenceModel,
                           tokenizerModel: opennlp.tools.tokenize.TokenizerModel,
                           language: String
                         ): NlpAnalysis = {
    // A step name can end up in both sets. For example, POS tagging may succeed for sentence 0 and
    // throw for sentence 1, and each success path adds its name before the work is done.
    val failedOptions = mutable.Set[String]()
    val successfulOptions = mutable.Set[String]()

    // Load optional models
    val detectedLanguage = modelManager.loadLanguageDetectorModel() match {
      case None =>
        failedOptions += "language-detection"
        None
      case Some(model) =>
        try {
          val langDetector = new LanguageDetectorME(model)
          val result = langDetector.predictLanguage(text)
          val allLanguages = langDetector.predictLanguages(text)
          // Only the first ten predictions are kept, keyed by language code. Detection runs once
          // on the whole text, not per sentence.
          val languageProbs = allLanguages.take(10).map(l => l.getLang -> l.getConfidence).toMap
          successfulOptions += "language-detection"
          Some(NlpLanguageDetection(
            language = result.getLang,
            confidence = languageProbs
          ))
        } catch {
          case e: Exception =>
            logger.warn("Language detection failed: {}", e.getMessage)
            failedOptions += "language-detection"
            None
        }
    }

    // Step 1: Sentence detection
    val sentenceDetector = new SentenceDetectorME(sentenceModel)
    val sentenceTexts = sentenceDetector.sentDetect(text).toIndexedSeq
    successfulOptions += "sentence-detection" // Sentence detection is mandatory
    // Sentence indexes start at 0 in detector order, and the lambda's text shadows the method
    // parameter.
    val sentences = sentenceTexts.zipWithIndex.map { case (text, index) =>
      NlpSentence(text, index)
    }

    // Step 2: Tokenization
    val tokenizer = new TokenizerME(tokenizerModel)
    successfulOptions += "tokenization" // Tokenization is mandatory

    // Load optional models
    val posModel = modelManager.loadPosModel(language)
    val lemmatizerModel = modelManager.loadLemmatizerModel(language)
    val chunkerModel = modelManager.loadChunkerModel(language)
    val nerModels = config.nerEntityTypes.map { entityType =>
      entityType -> modelManager.loadNerModel(language, entityType)
    }

    if (posModel.isEmpty) failedOptions += "pos-tagging"
    if (lemmatizerModel.isEmpty) failedOptions += "lemmatization"
    if (chunkerModel.isEmpty) failedOptions += "chunking"
    // NER counts as skipped only when every configured entity type lacks a model. An empty
    // nerEntityTypes also marks it skipped.
    if (nerModels.forall(p => p._2.isEmpty)) failedOptions += "named-entity-recognition"

    // Process each sentence
    val processedSentences = sentences.map { sentence =>
      // Tokenize current sentence
      val tokenArray = tokenizer.tokenize(sentence.text).toSeq
      // Token indexes restart at 0 in each sentence. Entity and chunk spans, and the chunk lookup
      // below, use these indexes.
      val tokens = tokenArray.zipWithIndex.map { case (text, index) =>
        NlpToken(text, index)
      }.toIndexedSeq

      // POS tagging
      val posTags = posModel match {
        case None =>
          // One placeholder per token keeps posTags the same length as tokens. This matters
          // because the merge step zips them, and zip would silently drop unmatched tokens.
          tokenArray.map(_ => "UNKNOWN")
        case Some(model) =>
          try {
            // The step is recorded before tagging. If tagging throws, "pos-tagging" stays here and
            // is also added to failedOptions.
            successfulOptions += "pos-tagging"
            // The Maven Central models tag in UD; PENN maps those tags to the Penn Treebank set
            // (NN, VB, JJ...) that the callers' prefix checks expect.
            val posTagger = new POSTaggerME(model, POSTagFormat.PENN)
            posTagger.tag(tokenArray.toArray).toSeq
          } catch {
            case e: Exception =>
              logger.warn("POS tagging failed for sentence {}: {}", sentence.index, e.getMessage)
              failedOptions += "pos-tagging"
              tokenArray.map(_ => "UNKNOWN")
          }
      }

      // Named Entity Recognition
      val entities = nerModels.flatMap { case (entityType, nerModel) =>
        nerModel match {
          case None => Seq.empty // Skip if model is not available
          case Some(model) =>
            // A new finder is built for each entity type and sentence. clearAdaptiveData in the
            // finally block resets its adaptive state even when find throws.
            val nameFinder = new NameFinderME(model)
            try {
              // A failure in this step only logs and returns no entities. Unlike the other steps,
              // it never adds "named-entity-recognition" to failedOptions.
              successfulOptions += "named-entity-recognition"
              // Find named entities using the model
              val nameSpans = nameFinder.find(tokenArray.toArray)
              nameSpans.toSeq.map { span =>
                // Span ends are exclusive, so a span of 1 to 3 over [Mr, John, Smith, left] yields
                // "John Smith". The text is rejoined with single spaces and may not match the
                // original spacing.
                val entityTokens = tokenArray.slice(span.getStart, span.getEnd)
                val text = entityTokens.mkString(" ")
                val confidence = span.getProb

                NlpNamedEntity(
                  entityType = entityType,
                  text = text,
                  confidence = confidence,
                  sentenceIndex = sentence.index,
                  tokenStart = span.getStart,
                  tokenEnd = span.getEnd
                )
              }
            } catch {
              case e: Exception =>
                logger.warn("NER failed for type {} in sentence {}: {}", entityType, sentence.index, e.getMessage)
                Seq.empty
            } finally {
              nameFinder.clearAdaptiveData()
            }
        }
      }

      // Chunking
      val chunks = chunkerModel match {
        case None => Seq.empty
        case Some(model) =>
          try {
            successfulOptions += "chunking"
            val chunker = new ChunkerME(model)
            // The chunker reads the POS tags. When no POS model exists, it receives "UNKNOWN" for
            // every token.
            val chunkSpans = chunker.chunkAsSpans(tokenArray.toArray, posTags.toArray)
            chunkSpans.toSeq.map { span =>
              val chunkTokens = tokenArray.slice(span.getStart, span.getEnd)
              NlpChunk(
                chunkType = span.getType,
                text = chunkTokens.mkString(" "),
                sentenceIndex = sentence.index,
                tokenStart = span.getStart,
                tokenEnd = span.getEnd
              )
            }
          } catch {
            case e: Exception =>
              logger.warn("Chunking failed for sentence {}: {}", sentence.index, e.getMessage)
              failedOptions += "chunking"
              Seq.empty
          }
      }

      // Lemmatization
      val lemmas = lemmatizerModel match {
        case None =>
          // Without a lemmatizer, each lemma is the lowercased token, so "Running" becomes
          // "running".
          tokenArray.map(_.toLowerCase)
        case Some(model) =>
          try {
            successfulOptions += "lemmatization"
            val lemmatizer = new LemmatizerME(model)
            // The lemmas are zipped with the tokens, which keeps the result only as long as the
            // shorter of the two sequences.
            lemmatizer.lemmatize(tokenArray.toArray, posTags.toArray)
              .zip(tokenArray)
              .map { case (lemma, word) =>
                // Fall back to the lowercased token when the lemma is "O"
                if (lemma == "O") word.toLowerCase() else lemma
              }
              .toSeq
          } catch {
            case e: Exception =>
              logger.warn("Lemmatization failed for sentence {}: {}", sentence.index, e.getMessage)
              failedOptions += "lemmatization"
              tokenArray.map(_.toLowerCase)
          }
      }

      // Merge token annotations
      val analyzedTokens = tokens.zip(posTags).zip(lemmas).zipWithIndex.map {
        case (((token, pos), lemma), idx) =>
          val tag = chunks
            .find(chunk => chunk.tokenStart <= idx && idx < chunk.tokenEnd)
            .map(_.chunkType)

          // posTag and lemma are always Some, because missing models have already been replaced by
          // "UNKNOWN" or the lowercased token.
          NlpToken(
            text = token.text,
            index = token.index,
            posTag = Some(pos),
            lemma = Some(lemma),
            chunkTag = tag
          )
      }

      // Create processed sentence
      NlpSentenceAnalysis(
        sentence = sentence,
        tokens = analyzedTokens,
        entities = entities,
        chunks = chunks
      )
    }

    // The mutable sets are copied to immutable sets here, so later changes to them cannot reach
    // the returned analysis.
    NlpAnalysis(
      language = detectedLanguage,
      sentences = processedSentences.toSeq,
      executedSteps = successfulOptions.toSet,
      skippedSteps = failedOptions.toSet
    )
  }

}
