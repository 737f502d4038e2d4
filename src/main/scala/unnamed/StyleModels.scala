package unnamed

/**
 * Property keys carry no leading "--"; toCss adds it on output.
 */
object StyleModels:
  /**
   * The css properties and font imports from a style.conf file.
   * @param properties CSS variable name-value pairs to be inserted in a :root style block.
   * @param fontImports Name-URL pairs for @import rules.
   */
  case class StyleEntries(properties: Map[String, String], fontImports: List[(String, String)])
