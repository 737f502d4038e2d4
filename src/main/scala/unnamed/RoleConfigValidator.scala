package unnamed

/** Validation for custom role names and configs. */
object RoleConfigValidator:
  /** Built-in role names that custom roles cannot shadow. Compared case-insensitively. */
  private val BuiltInRoleNames: Set[String] = Set("owner", "admin", "user", "guest")

  /** Lowercase → canonical [[RiskLevel]] display name map.
    *
    * Used for case-insensitive risk level parsing.
    */
  private val CanonicalRiskLevels: Map[String, String] = Map(
    "readonly" -> "ReadOnly",
    "networkread" -> "NetworkRead",
    "localwrite" -> "LocalWrite",
    "systemexecute" -> "SystemExecute",
    "networkwrite" -> "NetworkWrite",
    "critical" -> "Critical",
  )

  /** Maximum allowed length for a custom role name. */
  private val MaxNameLength: Int = 64

  /** Validate a custom role name.
    *
    * Rules:
    * - Must not be blank (empty after trim)
    * - Maximum 64 characters
    * - Must not conflict with built-in roles (case-insensitive: owner, admin, user, guest)
    *
    * @param raw
    *   the raw name string
    * @return
    *   `Right(trimmedName)` or `Left(errorMessage)`
    */
  def validateRoleName(raw: String): Either[String, String] =
    // Every later check and the returned value use the trimmed name, so surrounding whitespace
    // never counts toward the 64-character limit.
    val trimmed = raw.trim
    if trimmed.isEmpty then Left("Custom role name cannot be empty")
    else if trimmed.length > MaxNameLength then
      Left(s"Custom role name cannot exceed $MaxNameLength characters")
    else if BuiltInRoleNames.contains(trimmed.toLowerCase) then
      // Lowercasing makes the check case-insensitive: " Admin " is rejected, but "admins" passes.
      Left(s"Custom role name '$trimmed' conflicts with a built-in role")
    else Right(trimmed)

  /** Validate a string set against [[FeatureRegistry]].
    *
    * @param values
    *   the raw string values to validate
    * @return
    *   the result of [[FeatureRegistry.validateFeatures]]
    */
  def validateStringSet(values: Set[String]): Either[String, Set[String]] =
    FeatureRegistry.validateFeatures(values)

  /** Parse and canonicalize a [[RiskLevel]] name from a case-insensitive string.
    *
    * Accepted formats (all case-insensitive):
    *   - "ReadOnly", "readonly", "READONLY" → "ReadOnly"
    *   - "NetworkRead", "networkread" → "NetworkRead"
    *   - etc.
    *
    * @param raw
    *   the raw risk level string
    * @return
    *   `Right(canonicalName)` or `Left(errorMessage)` listing valid risk levels
    */
  def parseRiskLevel(raw: String): Either[String, String] =
    // All keys are lowercase, so any casing with surrounding spaces matches: " NETWORKREAD " gives
    // "NetworkRead".
    CanonicalRiskLevels.get(raw.trim.toLowerCase) match
      case Some(canonical) => Right(canonical)
      case None =>
        // The map's iteration order is not fixed, so sorting keeps the error text stable. The
        // error quotes the raw input untrimmed.
        val validNames = CanonicalRiskLevels.values.toSeq.sorted
        Left(s"Invalid maxRiskLevel '$raw'. Known risk levels: ${validNames.mkString(", ")}")
  end parseRiskLevel

  /** Parse and canonicalize an [[AccessMode]] from a case-insensitive string.
    *
    * @param raw
    *   the raw access mode string
    * @return
    *   `Right(canonicalName)` or `Left(errorMessage)` listing valid modes
    */
  def parseAccessMode(raw: String): Either[String, String] =
    // The canonical form is lowercase, unlike risk levels, which come back in mixed case.
    raw.trim.toLowerCase match
      case "allowlist" => Right("allowlist")
      case "denylist" => Right("denylist")
      case _ =>
        Left(s"Invalid accessMode '$raw'. Known access modes: allowlist, denylist")

  /** Validate a full [[CustomRoleConfig]] for basic structural sanity.
    *
    * Checks:
    *   - No array entry contains commas
    *
    * @param config
    *   the config to validate
    * @return
    *   `Right(())` or `Left(errorMessage)` listing the offending values
    */
  def validateConfig(config: CustomRoleConfig): Either[String, Unit] =
    // Only these six fields are checked. Empty lists contribute nothing, so a config with all six
    // empty passes.
    val allArrays = List(config.allowedInstruments, config.allowedCategories,
      config.allowedOrigins, config.deniedInstruments,
      config.disabledFeatures, config.allowedPersonas).flatten

    // Reject entries containing commas
    val commaOffenders = allArrays.filter(_.contains(","))
    // One comma in any entry fails the whole config, and every offending value is listed, not just
    // the first.
    if commaOffenders.nonEmpty then
      Left(s"Config list values cannot contain commas: ${commaOffenders.mkString(", ")}")
    else Right(())
  end validateConfig
