package unnamed

/**
 * In JSON, artifactType is written under the key "type".
 */
final case class InitiativeArtifact(
    name: String,
    artifactType: String,
    uri: Option[String]
)
