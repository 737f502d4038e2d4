/*
 * Holds a model's name, availability and raw JSON info, and can work out a context length from
 * that JSON.
 */
package unnamed

import io.circe.{Encoder, Json, JsonObject}
import io.circe.derivation.{Configuration, ConfiguredEncoder}

case class ModelStatus(
  name:          String,
  available:     Boolean,
  info:          Option[Json],
  contextLength: Option[Int] = None) {
  /**
   * Tries model_info.context_length, then the first model_info key ending ".context_length" (a
   * non-Int value there ends that step), then numeric parameters.num_ctx, then text parameters;
   * the result replaces contextLength, so None info clears it.
   */
  def withResolvedContextLength: ModelStatus =
    copy(contextLength = info.flatMap { json =>
      json.hcursor.downField("model_info").get[Int]("context_length").toOption
        // any "<arch>.context_length" key inside model_info
        .orElse(json.hcursor.downField("model_info").as[JsonObject].toOption.flatMap { obj =>
          obj.toList.collectFirst {
            case (key, value) if key.endsWith(".context_length") =>
              value.as[Int].toOption
          }.flatten
        })
        .orElse(json.hcursor.downField("parameters").get[Int]("num_ctx").toOption)
        // parameters given as plain text, e.g. "num_ctx 4096"
        .orElse(json.hcursor.downField("parameters").as[String].toOption.flatMap { s =>
          """num_ctx\s+(\d+)""".r.findFirstMatchIn(s).map(_.group(1).toInt)
        })
    })
}
object ModelStatus {
  /**
   * Derived with the default configuration, so JSON keys keep the Scala field names.
   */
  given Encoder[ModelStatus] = ConfiguredEncoder
    .derived[ModelStatus](using Configuration.default)
}
