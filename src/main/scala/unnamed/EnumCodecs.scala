/*
 * Builds circe codecs that carry values as JSON strings. Enums are written in lower case and
 * matched case-insensitively on decode, while other types use caller-supplied render and parse
 * functions.
 */
package unnamed

import io.circe.{Decoder, Encoder}

object EnumCodecs {

  def enumEncoder[E <: scala.reflect.Enum]: Encoder[E] =
    Encoder.encodeString.contramap(_.toString.toLowerCase)

  def enumDecoder[E <: scala.reflect.Enum](
    enumValues: Array[E],
    typeName: String
  ): Decoder[E] =
    // When no enum case matches, decoding fails with a message naming typeName and the raw input.
    Decoder.decodeString.emap(value =>
      enumValues.find(_.toString.equalsIgnoreCase(value)).toRight(s"Invalid $typeName: $value")
    )

  def stringEncoder[E](asString: E => String): Encoder[E] =
    Encoder.encodeString.contramap(asString)

  def optionDecoder[E](parse: String => Option[E], typeName: String): Decoder[E] =
    Decoder.decodeString.emap(value => parse(value).toRight(s"Invalid $typeName: $value"))

}
