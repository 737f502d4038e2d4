package unnamed

import io.circe.{Decoder, Encoder}
import io.circe.derivation.{Configuration, ConfiguredDecoder, ConfiguredEncoder}

/** Unified configuration case class containing all lists of dynamic instruments
  *
  * Provides a single structure for all dynamic tool sources including
  * prompt-based AI tools, API endpoints, MCP (Model Context Protocol)
  * endpoints, and RSS feed tools
  *
  * @param promptInstruments List of prompt-based tool configurations
  * @param apiEndpoints List of API endpoint tool configurations
  * @param mcpEndpoints List of MCP endpoint configurations
  * @param rssFeeds List of RSS feed tool configurations
  */
case class DynamicInstrumentConfigs(
                                     promptInstruments: List[PromptInstrumentConfig] = List.empty,
                                     apiEndpoints: List[ApiEndpointConfig] = List.empty,
                                     mcpEndpoints: List[McpEndpoint] = List.empty,
                                     rssFeeds: List[RssFeedConfig] = List.empty
                                   ):
  /** Calculates the total number of tools across all categories
    *
    * @return The sum of all tool configurations
    */
  def totalSize: Int = 
    // Counts entries, not distinct tools: 2 prompts, 1 API, 0 MCP and 3 feeds give 6.
    promptInstruments.size + apiEndpoints.size + mcpEndpoints.size + rssFeeds.size

object DynamicInstrumentConfigs {
  
  /** A DynamicInstrumentConfigs with all empty lists
   * 
   * @return A DynamicInstrumentConfigs with all categories empty
   */
  val empty: DynamicInstrumentConfigs = DynamicInstrumentConfigs(
    promptInstruments = List.empty,
    apiEndpoints = List.empty,
    mcpEndpoints = List.empty,
    rssFeeds = List.empty
  )
  
  /** Factory method for creating a DynamicInstrumentConfigs
   * 
   * @param promptInstruments List of prompt-based tool configurations
   * @param apiEndpoints List of API endpoint tool configurations
   * @param mcpEndpoints List of MCP endpoint configurations
   * @param rssFeeds List of RSS feed tool configurations
   * @return A new DynamicInstrumentConfigs instance
   */
  def create(
    promptInstruments: List[PromptInstrumentConfig],
    apiEndpoints: List[ApiEndpointConfig],
    mcpEndpoints: List[McpEndpoint],
    rssFeeds: List[RssFeedConfig]
  ): DynamicInstrumentConfigs =
    // Arguments are positional, so this order must match the constructor's parameter order.
    DynamicInstrumentConfigs(promptInstruments, apiEndpoints, mcpEndpoints, rssFeeds)
  
  // Codecs derived with the default configuration
  given Encoder[DynamicInstrumentConfigs] = {
    // The Configuration given sits inside this block so it applies only to this derivation. Keys
    // match the Scala field names unchanged, for example "promptInstruments".
    given Configuration = Configuration.default
    ConfiguredEncoder.derived[DynamicInstrumentConfigs]
  }
  
  /**
   * Configuration.default leaves useDefaults off, so decoding never falls back to the List.empty
   * defaults for an absent key. Unknown extra keys are ignored.
   */
  given Decoder[DynamicInstrumentConfigs] = {
    given Configuration = Configuration.default
    ConfiguredDecoder.derived[DynamicInstrumentConfigs]
  }
}
