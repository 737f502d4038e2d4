package hefty.core.instrument

import io.circe.{Decoder, Encoder}

/** How much harm an instrument call can do, from least to most. */
enum RiskLevel:
  case ReadOnly, NetworkRead, LocalWrite, SystemExecute, NetworkWrite, Critical

object RiskLevel:
  given Encoder[RiskLevel] = Encoder.encodeString.contramap(_.toString)
  given Decoder[RiskLevel] = Decoder.decodeString.emap(s => parseStrict(s).toRight(s"Invalid risk level: $s"))

  /** Position in the scale: ReadOnly is 0, Critical 5. */
  def rank(level: RiskLevel): Int = level.ordinal

  /** Exact case-insensitive name match, e.g. "networkread" gives NetworkRead; anything else None. */
  def parseStrict(s: String): Option[RiskLevel] =
    values.find(_.toString.equalsIgnoreCase(s.trim))

  /**
   * Risk implied by an instrument's side effects: a shell or process is SystemExecute, network
   * access NetworkWrite, filesystem access LocalWrite. Without side effects the category decides
   * (a network instrument reads the network), else ReadOnly.
   */
  def fromSideEffects(sideEffects: List[String], category: InstrumentCategory): RiskLevel =
    val effects = sideEffects.map(_.trim.toLowerCase).toSet
    if effects.contains("shell") || effects.contains("process") then SystemExecute
    else if effects.contains("network") then NetworkWrite
    else if effects.contains("filesystem") then LocalWrite
    else category match
      case InstrumentCategory.Shell => SystemExecute
      case InstrumentCategory.Network => NetworkRead
      case _ => ReadOnly

/** Which kind of model a prompt instrument should run on. */
enum ModelHint:
  case Default, Fast, Capable

object ModelHint:
  given Encoder[ModelHint] = Encoder.encodeString.contramap(_.toString)
  given Decoder[ModelHint] = Decoder.decodeString.emap(s =>
    values.find(_.toString.equalsIgnoreCase(s.trim)).toRight(s"Invalid model hint: $s"))
