package unnamed

/** Names shared by the knowledge bundle export and import. */
object ImportConstants:

  /** The knowledge types a bundle may carry, as written in its items' knowledgeType field. */
  val knownTypes: Set[String] = Set("skill", "antipattern", "entity")

  /** Progress event kind of a bundle import. */
  val importKind: String = "bundle"

  /** Source recorded on every item imported from a bundle. */
  val sourceName: String = "offline-import"
