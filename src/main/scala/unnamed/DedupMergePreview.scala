package unnamed

/**
 * JSON keys are these field names exactly as written.
 */
final case class DedupMergePreview(name: java.lang.String, description: java.lang.String, addedKeywords: List[java.lang.String], addedTriggerConditions: List[java.lang.String], addedIndicators: List[java.lang.String], addedAliases: List[java.lang.String], addedStatements: List[java.lang.String])
