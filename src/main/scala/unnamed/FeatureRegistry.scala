package unnamed

/** Feature identifier constants and validation. */
object FeatureRegistry:

  /** All known feature identifiers. */
  val KnownFeatures: Set[String] = Set("learning", "initiatives")

  /** Same set as [[KnownFeatures]]. */
  val AllFeatures: Set[String] = KnownFeatures

  /** Check that every identifier in `featureIds` is a member
    * of [[KnownFeatures]].
    *
    * <p>Pure function — no side effects, no I/O.
    *
    * @param featureIds the feature identifiers to validate
    * @return `Right(featureIds)` when all identifiers are known,
    *         otherwise a `Left` message naming the unrecognised
    *         identifiers and the known ones
    */
  def validateFeatures(featureIds: Set[String]): Either[String, Set[String]] =
    // Matching is exact, so "Learning" counts as unknown. An empty input yields Right(empty). For
    // example, Set("learning", "x") gives unknown = Set("x") and a Left.
    val unknown = featureIds.diff(KnownFeatures)
    if unknown.isEmpty then Right(featureIds)
    else Left(s"Unknown feature identifiers: ${unknown.mkString(", ")}. Known features: ${KnownFeatures.mkString(", ")}")

  // ---------------------------------------------------------------------------
  // Enforcement point documentation
  // ---------------------------------------------------------------------------

  /** Map from feature identifier to a description of where the feature
    * is enforced (API layer, orchestration layer, or cognition layer).
    */
  val EnforcementPoints: Map[String, String] = Map(
    "learning" ->
      """API layer: Directives.requireFeature(..., "learning", ...) guards the knowledge-pipeline routes
        |(hefty.core.api.v1.knowledge.V1KnowledgePipelineRoutes); cognition layer: CompletionPhase consults
        |FeatureToggle.isFeatureEnabled before running the learning phase.""".stripMargin,
    "initiatives" ->
      """API layer: Directives.requireFeature(..., "initiatives", ...) guards the initiative routes
        |(hefty.core.api.v1.initiative.V1InitiativeRoutes); orchestration layer: InitiativeOrchestrator consults
        |FeatureToggle.isFeatureEnabled before starting an initiative.""".stripMargin
  )

  /** Determine whether a given feature is allowed for a user based
    * on their role and custom config.
    *
    * <p>Uses [[Role.Owner]] and [[Role.Admin]] from [[unnamed.Role]].
    *
    * <p>Logic:
    *  - Authenticated owner/admin: all features are **always enabled**
    *    (cannot be disabled via custom config)
    *  - Other users: enabled unless explicitly listed in
    *    [[CustomRoleConfig.disabledFeatures]]
    *
    * @param userRoles  the authenticated user's assigned roles
    * @param customConfig the user's custom role config (may be `None`)
    * @param featureId  the feature identifier to check
    * @return `true` when the feature is allowed for this user
    */
  def isFeatureAllowed(
    userRoles: Set[Role],
    customConfig: Option[CustomRoleConfig],
    featureId: String
  ): Boolean =
    // Owner and Admin always have all features enabled — cannot be disabled
    if userRoles.contains(Role.Owner) || userRoles.contains(Role.Admin) then true
    else
      // For other users, check against explicit overrides
      // True means allowed. forall is true for a None config, so a user with no config gets every
      // feature. featureId is not checked against KnownFeatures here, so an unknown id is allowed
      // unless it is listed.
      customConfig.forall(!_.disabledFeatures.contains(featureId))
