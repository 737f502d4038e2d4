/*
 * Names five entity kinds and converts them to and from lowercase labels, ignoring the case of the
 * input.
 */
package unnamed

/**
 * EntityReference.entityType stays a plain String.
 */
enum EntityType {
  case Person, Organization, Object, Location, Concept
}

object EntityType {
  /**
   * An unknown label gives None rather than a default.
   */
  def parseOption(s: String): Option[EntityType] = s.toLowerCase() match {
    case "person" => Some(EntityType.Person)
    case "organization" => Some(EntityType.Organization)
    case "object" => Some(EntityType.Object)
    case "location" => Some(EntityType.Location)
    case "concept" => Some(EntityType.Concept)
    case _ => None
  }

  /**
   * For example, Organization gives "organization", which parseOption maps back.
   */
  def toLabel(n: EntityType): String = n.toString.toLowerCase

  // Unrecognised labels fall back to Concept
  def fromLabel(s: String): EntityType = s.toLowerCase() match {
    case "person" => EntityType.Person
    case "organization" => EntityType.Organization
    case "location" => EntityType.Location
    // "object" is not listed here, so it also becomes Concept.
    case "money" | "time" | "date" | "percentage" => EntityType.Concept
    case _ => EntityType.Concept
  }
}
