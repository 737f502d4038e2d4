/*
 * Describes one candidate antipattern with matching indicators and keywords, its severity and
 * mitigation, and an optional source language.
 */
package unnamed

final case class CandidateAntipattern(
  name: String,
  description: String,
  category: String,
  indicators: List[String],
  keywords: List[String],
  consequence: String,
  mitigation: String,
  severity: AntipatternSeverity,
  sourceLanguage: Option[String] = None
)
