package unnamed

object KnowledgeRetrieverConfigCompanion {
  /**
   * Arguments are positional: topK, hybridSearch, vectorWeight, keywordWeight, minScore, in that
   * order.
   */
  def apply(_topK: Float, _hybridSearch: Boolean, _vectorWeight: Float, _keywordWeight: Float, _minScore: Float): KnowledgeRetrieverConfig =
    new KnowledgeRetrieverConfig(
      topK         = _topK,
      hybridSearch = _hybridSearch,
      vectorWeight = _vectorWeight,
      keywordWeight = _keywordWeight,
      minScore     = _minScore
    )
}
