package unnamed

import java.nio.file.{Files, Path}
import scala.jdk.CollectionConverters.*
import com.typesafe.config.ConfigFactory
import com.typesafe.scalalogging.LazyLogging
import unnamed.StyleModels.StyleEntries

/** Parses style.conf into CSS custom property overrides for theming.
  *
  * Maps HOCON config sections to CSS variables. Supports colors (written as -ch variables), fonts, font imports (as
  * @import rules), border radii, text sizes, and effects like backdrop opacity. The "custom" section passes through
  * arbitrary CSS variables.
  */
object StyleConfigParser extends LazyLogging:

  def getFileName = FileName
  private val FileName  = "style.conf"
  private val EmptyCss  = "/* No style overrides configured */"

  private val SupportedColorKeys = Set(
    "bg",
    "surface",
    "raised",
    "overlay",
    "fg",
    "fg-em",
    "fg-muted",
    "fg-faint",
    "fg-ghost",
    "edge",
    "edge-muted",
    "accent",
    "accent-muted",
    "accent-strong",
    "ok",
    "ok-muted",
    "err",
    "err-muted",
    "warn",
    "warn-muted",
    "purple",
    "cyan",
    "orange"
  )

  private val SupportedFontKeys   = Set("mono", "sans", "display")
  private val SupportedRadiusKeys = Set("sm", "md", "lg", "xl")
  private val SupportedSizeKeys   = Set("xs", "sm", "base")
  private val SupportedEffectKeys = Set("backdrop-opacity")

  // Alternative names accepted for supported keys
  private val ColorAliases = Map("background" -> "bg", "foreground" -> "fg")
  private val FontAliases  = Map("heading" -> "display")
  private val RadiusAliases = Map("small" -> "sm", "medium" -> "md", "large" -> "lg")

  /** Parses a style.conf file into CSS custom properties.
    *
    * @param path
    *   path to the style.conf file
    * @return
    *   StyleEntries with CSS variables and font imports
    */
  def parseStyleConfig(path: Path): StyleEntries =
    // A missing file and a parse failure both give empty entries, which toCss renders as EmptyCss.
    if !Files.exists(path) then return StyleEntries(Map.empty, Nil)
    try
      val config         = ConfigFactory.parseFile(path.toFile)
      var map            = Map.empty[String, String]
      var imports        = List.empty[(String, String)]

      if config.hasPath("fontImports") then
        val imps = config.getConfig("fontImports")
        imps.entrySet().asScala.foreach { entry =>
          val k = entry.getKey
          // Trimmed first, so a whitespace-only URL also counts as empty and is skipped.
          val v = entry.getValue.unwrapped().toString.trim
          // Skip empty URLs
          if v.nonEmpty then imports = imports :+ (k -> v)
        }

      // Colors become -ch variables; bare "r g b" triples are wrapped in rgb()
      if config.hasPath("colors") then
        val colors = config.getConfig("colors")
        colors.entrySet().asScala.foreach { entry =>
          val k = entry.getKey
          // If both a key and its alias are set, whichever entrySet yields later wins, and that
          // order is not defined.
          val supportedKey = if SupportedColorKeys.contains(k) then Some(k)
            else ColorAliases.get(k).filter(SupportedColorKeys.contains)
          supportedKey match
            case Some(key) =>
              val v = entry.getValue.unwrapped().toString
              // Example: "30 30 46" becomes "rgb(30 30 46)", while "#1e1e2e" passes through
              // trimmed. Each number may have up to three digits.
              map = map.updated(s"color-$key-ch", if v.trim.matches("\\d{1,3}\\s+\\d{1,3}\\s+\\d{1,3}") then s"rgb(${v.trim})" else v.trim)
            case None => ()
        }

      if config.hasPath("fonts") then
        val fonts = config.getConfig("fonts")
        fonts.entrySet().asScala.foreach { entry =>
          val k = entry.getKey
          val supportedKey = if SupportedFontKeys.contains(k) then Some(k)
            else FontAliases.get(k).filter(SupportedFontKeys.contains)
          supportedKey match
            // Unlike colors, font, radius and size values are not trimmed.
            case Some(key) => map = map.updated(s"font-$key", entry.getValue.unwrapped().toString)
            case None => ()
        }

      if config.hasPath("radius") then
        val radius = config.getConfig("radius")
        radius.entrySet().asScala.foreach { entry =>
          val k = entry.getKey
          val supportedKey = if SupportedRadiusKeys.contains(k) then Some(k)
            else RadiusAliases.get(k).filter(SupportedRadiusKeys.contains)
          supportedKey match
            case Some(key) => map = map.updated(s"radius-$key", entry.getValue.unwrapped().toString)
            case None => ()
        }

      if config.hasPath("sizes") then
        val sizes = config.getConfig("sizes")
        sizes.entrySet().asScala.foreach { entry =>
          val k = entry.getKey
          if SupportedSizeKeys.contains(k) then
            map = map.updated(s"text-$k", entry.getValue.unwrapped().toString)
        }

      if config.hasPath("effects") then
        val effects = config.getConfig("effects")
        effects.entrySet().asScala.foreach { entry =>
          val k = entry.getKey
          if SupportedEffectKeys.contains(k) then
            // The effect key becomes the variable name as is, giving --backdrop-opacity.
            map = map.updated(k, entry.getValue.unwrapped().toString)
        }

      // Escape hatch for CSS variables not covered by the named sections
      if config.hasPath("custom") then
        val custom = config.getConfig("custom")
        custom.entrySet().asScala.foreach { entry =>
          map = map.updated(entry.getKey, entry.getValue.unwrapped().toString)
        }

      StyleEntries(map, imports)
    catch
      // Covers Typesafe ConfigException from malformed HOCON; path and message are logged only at
      // debug level.
      case e: Exception =>
        logger.debug(s"Failed to parse style config [path=$path, error=${e.getMessage}]")
        logger.warn("Failed to parse style config")
        StyleEntries(Map.empty, Nil)

  /** Serializes StyleEntries to a CSS string containing a :root block.
    *
    * Font imports are emitted first (required by CSS spec), then the :root block with all custom properties.
    *
    * @param entries
    *   the parsed style entries
    * @return
    *   CSS string with :root block and font imports
    */
  extension (entries: StyleEntries)
    def toCss: String =
      val StyleEntries(properties, fontImports) = entries
      // Both empty gives a CSS comment instead of an empty :root block.
      if properties.isEmpty && fontImports.isEmpty then return EmptyCss

      // Imports appear in the order entrySet yielded them in parseStyleConfig.
      val importsCss = fontImports
        .map { case (family, url) =>
          // Quote the imported URL
          s"@import url('$url');"
        }
        .mkString("\n")

      val propertiesCss = properties
        .map { case (key, value) =>
          s"\t--$key: $value;"
        }
        .mkString("\n")

      // @import rules must precede all other rules, so imports go before :root; with only imports,
      // no :root block is emitted.
      if properties.nonEmpty && fontImports.nonEmpty then s"$importsCss\n:root {\n$propertiesCss\n}"
      else if fontImports.nonEmpty then importsCss
      else s":root {\n$propertiesCss\n}"
