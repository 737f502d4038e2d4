package unnamed

/**
 * NlpNamedEntity.sentenceIndex refers to this index.
 */
case class NlpSentence(
  text: String,             // the raw text of the sentence
  index: Int                // the index position of this sentence in the document
)
