package unnamed

import io.circe.Decoder
import io.circe.Encoder

object InitiativeArtifactCompanion:
  // artifactType is written and read under the JSON key "type"
  given Encoder.AsObject[InitiativeArtifact] =
    Encoder.forProduct3("name", "type", "uri")(artifact =>
      (artifact.name, artifact.artifactType, artifact.uri)
    )
  given Decoder[InitiativeArtifact] =
    // A missing or null "uri" decodes to None, but "name" and "type" are required.
    Decoder.forProduct3("name", "type", "uri")(InitiativeArtifact.apply)
