/*
 * Describes one candidate skill with trigger conditions, keywords, guidance, required instruments
 * and an optional source language.
 */
package unnamed

case class CandidateSkill(
  name: String,
  description: String,
  category: String,
  triggerConditions: List[String],
  keywords: List[String],
  guidance: String,
  requiredInstruments: List[String],
  sourceLanguage: Option[String] = None
)
