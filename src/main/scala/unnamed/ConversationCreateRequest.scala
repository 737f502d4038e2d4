package unnamed

import io.circe.{Decoder, Encoder}
import io.circe.derivation.{Configuration, ConfiguredDecoder, ConfiguredEncoder}

/**
 * None means no title was given; an empty string stays Some.
 * A missing or null title decodes to None; encoding None writes title as null.
 */
case class ConversationCreateRequest(title: Option[String])

object ConversationCreateRequest {
  given Encoder[ConversationCreateRequest] =
    ConfiguredEncoder.derived[ConversationCreateRequest](using Configuration.default)

  given Decoder[ConversationCreateRequest] =
    ConfiguredDecoder.derived[ConversationCreateRequest](using Configuration.default)
}
