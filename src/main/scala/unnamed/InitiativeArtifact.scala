package unnamed

import io.circe.Decoder
import io.circe.Encoder

/**
 * In JSON, artifactType is written under the key "type".
 */
final case class InitiativeArtifact(
    name: String,
    artifactType: String,
    uri: Option[String]
)

object InitiativeArtifact:
  // artifactType is written and read under the JSON key "type"
  given Encoder.AsObject[InitiativeArtifact] =
    Encoder.forProduct3("name", "type", "uri")(artifact =>
      (artifact.name, artifact.artifactType, artifact.uri)
    )
  given Decoder[InitiativeArtifact] =
    // A missing or null "uri" decodes to None, but "name" and "type" are required.
    Decoder.forProduct3("name", "type", "uri")(InitiativeArtifact.apply)
