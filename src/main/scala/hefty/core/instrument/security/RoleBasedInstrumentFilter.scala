package hefty.core.instrument.security

import com.typesafe.config.Config
import com.typesafe.scalalogging.LazyLogging
import hefty.core.cognition.InstrumentInfo
import hefty.core.instrument.{Instrument, InstrumentCategory, InstrumentOrigin, RiskLevel}
import unnamed.{CustomRoleConfig, Role}

/**
 * Decides which instruments a caller may see and call.
 *
 * Each built-in role has a risk ceiling; a caller gets the highest ceiling among their roles
 * (Guest's when they have none). A custom role narrows this further: its denied instruments are
 * never allowed, its maxRiskLevel caps the risk, and in "allowlist" mode only instruments named
 * in allowedInstruments, or whose category or origin is listed, pass.
 *
 * @param roleCeilings highest risk level each built-in role may use
 */
final class RoleBasedInstrumentFilter(roleCeilings: Map[Role, RiskLevel]) extends LazyLogging:

  private def ceilingFor(roles: Set[Role]): RiskLevel =
    val effective = if roles.isEmpty then Set(Role.Guest) else roles
    effective.map(r => roleCeilings.getOrElse(r, RiskLevel.ReadOnly)).maxBy(RiskLevel.rank)

  /**
   * Whether an instrument of the given name, risk, category and origin label is allowed for a
   * caller with these roles and optional custom role.
   */
  def isInstrumentAllowed(
    name: String,
    riskLevel: RiskLevel,
    roles: Set[Role],
    customRoleConfig: Option[CustomRoleConfig],
    category: Option[String],
    origin: Option[String]
  ): Boolean =
    val withinRole = RiskLevel.rank(riskLevel) <= RiskLevel.rank(ceilingFor(roles))
    withinRole && customRoleConfig.forall(allowedByCustomRole(name, riskLevel, _, category, origin))

  private def allowedByCustomRole(
    name: String,
    riskLevel: RiskLevel,
    custom: CustomRoleConfig,
    category: Option[String],
    origin: Option[String]
  ): Boolean =
    def containsIgnoreCase(set: Set[String], value: Option[String]): Boolean =
      value.exists(v => set.exists(_.equalsIgnoreCase(v)))
    val denied = custom.deniedInstruments.contains(name)
    // An unreadable maxRiskLevel sets no cap; RoleConfigValidator rejects such configs on save.
    val withinCap = RiskLevel.parseStrict(custom.maxRiskLevel).forall(cap => RiskLevel.rank(riskLevel) <= RiskLevel.rank(cap))
    val listed =
      if custom.accessMode.equalsIgnoreCase("allowlist") then
        custom.allowedInstruments.contains(name) ||
          containsIgnoreCase(custom.allowedCategories, category) ||
          containsIgnoreCase(custom.allowedOrigins, origin)
      else true
    !denied && withinCap && listed

  /** The instruments among the given ones the caller may use. */
  def filterInstruments(
    instruments: List[Instrument],
    roles: Set[Role],
    customRoleConfig: Option[CustomRoleConfig]
  ): List[Instrument] =
    instruments.filter { i =>
      isInstrumentAllowed(
        i.name,
        i.riskLevel,
        roles,
        customRoleConfig,
        Some(InstrumentCategory.asString(i.metadata.category)),
        Some(RoleBasedInstrumentFilter.originLabel(i.origin))
      )
    }

  /** The instrument infos the caller may use; an info without a readable risk level counts as Critical. */
  def filterInstrumentInfo(
    infos: List[InstrumentInfo],
    roles: Set[Role],
    customRoleConfig: Option[CustomRoleConfig]
  ): List[InstrumentInfo] =
    infos.filter { info =>
      val risk = info.riskLevel.flatMap(RiskLevel.parseStrict).getOrElse(RiskLevel.Critical)
      isInstrumentAllowed(info.name, risk, roles, customRoleConfig, Some(info.category), info.origin)
    }

object RoleBasedInstrumentFilter extends LazyLogging:

  /** Config path of the per-role ceilings, e.g. `hefty.instruments.role-max-risk.guest = "ReadOnly"`. */
  val ConfigPath = "hefty.instruments.role-max-risk"

  /** Ceilings used for roles the config does not name. */
  val DefaultCeilings: Map[Role, RiskLevel] = Map(
    Role.Owner -> RiskLevel.Critical,
    Role.Admin -> RiskLevel.Critical,
    Role.User -> RiskLevel.Critical,
    Role.Guest -> RiskLevel.ReadOnly
  )

  /** Builds the filter from the role ceilings under [[ConfigPath]]; unknown level names keep the default. */
  def fromConfig(config: Config): RoleBasedInstrumentFilter =
    val ceilings = Role.values.toList.map { role =>
      val key = s"$ConfigPath.${role.toString.toLowerCase}"
      val configured =
        if config.hasPath(key) then
          val raw = config.getString(key)
          val parsed = RiskLevel.parseStrict(raw)
          if parsed.isEmpty then logger.warn("Unknown risk level '{}' at {}; using the default", raw, key)
          parsed
        else None
      role -> configured.getOrElse(DefaultCeilings(role))
    }.toMap
    RoleBasedInstrumentFilter(ceilings)

  /** Label of an origin as custom roles list it: internal, dynamic, platform_service or plugin. */
  def originLabel(origin: InstrumentOrigin): String = origin match
    case InstrumentOrigin.Internal => "internal"
    case InstrumentOrigin.Dynamic(_) => "dynamic"
    case InstrumentOrigin.PlatformService(_) => "platform_service"
    case InstrumentOrigin.Plugin(_) => "plugin"
