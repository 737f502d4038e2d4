package hefty.core.cognition

import io.circe.Json

/**
 * How an instrument is presented to reasoning: what prompts list and what the action executor
 * checks planned actions against.
 *
 * @param category lower-case category name, e.g. "network"
 * @param riskLevel risk level name, e.g. "ReadOnly"
 * @param origin origin label, e.g. "internal", "dynamic", "plugin"
 * @param localizedParamDescriptions parameter descriptions by language tag, then parameter name
 */
final case class InstrumentInfo(
  name: String,
  description: String,
  category: String,
  inputSchema: Option[Json] = None,
  riskLevel: Option[String] = None,
  origin: Option[String] = None,
  localizedParamDescriptions: Map[String, Map[String, String]] = Map.empty
)
