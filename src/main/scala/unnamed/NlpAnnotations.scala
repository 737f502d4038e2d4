/*
 * Builds NlpAnnotations from an NlpAnalysis: detected language and its confidence, entity
 * mentions, key phrases, lemmatized keywords and raw token texts. All lists are gathered across
 * sentences in document order. Instances come from fromDocument or the single shared empty value
 * returned by getEmpty.
 */
package unnamed

/**
 * NLP annotations extracted from an NLP analysis.
 */
final case class NlpAnnotations private[unnamed] (
    language: Option[String],
    languageConfidence: Option[Double],
    entities: List[NlpEntityMention],
    keyPhrases: List[String],
    lemmatizedKeywords: List[String],
    private[unnamed] val rawTokens: List[String]
)

object NlpAnnotations:
  private val empty: NlpAnnotations = create(None, None, List.empty, List.empty, List.empty, List.empty)

  private def create(
      language: Option[String],
      languageConfidence: Option[Double],
      entities: List[NlpEntityMention],
      keyPhrases: List[String],
      lemmatizedKeywords: List[String],
      rawTokens: List[String]
  ): NlpAnnotations =
    new NlpAnnotations(language, languageConfidence, entities, keyPhrases, lemmatizedKeywords, rawTokens)

  def getEmpty: NlpAnnotations = empty

  /** Extract annotations directly from an NlpAnalysis. */
  private[unnamed] def fromDocument(doc: NlpAnalysis): NlpAnnotations =
    val language = doc.language.map(_.`language`)
    val languageConfidence = doc.language.flatMap { nm =>
      // Takes the confidence recorded for the detected language itself; if that key is absent the
      // result is None.
      nm.confidence.get(nm.`language`)
    }

    // One mention per (text, type), keeping the most confident one
    val entities = doc.sentences.flatMap(_.entities).map { e => (e.text, e.entityType) -> NlpEntityMention.create(e.text, e.entityType, e.confidence) }.groupBy(_._1)
      .view.mapValues(_.map(_._2).maxBy(_.confidence)).values.toList
    // Keeps noun-phrase chunks of at least three characters, so "AI" is dropped, then the first 30
    // distinct ones.
    val keyPhrases = doc.sentences.flatMap(_.chunks)
      .filter(_.chunkType == "NP")
      .map(_.text)
      .filter(_.length >= 3)
      .distinct
      .take(30)
      .toList

    val lemmatizedKeywords = doc.sentences.flatMap(_.tokens)
      .filter { t =>
        // Prefix matching admits tags such as "NNS" or "VBD"; tokens without a tag are excluded.
        t.posTag.exists(s => s.startsWith("NN") || s.startsWith("VB") || s.startsWith("JJ"))
      }
      .map(t => t.lemma.getOrElse(t.text.toLowerCase))
      .filterNot(FtsIndex.getStopWords.contains)
      .distinct
      .take(50)
      .toList

    // Every token text is kept, unfiltered and with duplicates.
    val rawTokens = doc.sentences.flatMap(_.tokens.map(_.text)).toList

    create(
      language,
      languageConfidence,
      entities,
      keyPhrases,
      lemmatizedKeywords,
      rawTokens
    )
