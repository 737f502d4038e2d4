/*
 * Builds a read-only, plain-text report of the agent's and the current user's identity. `invoke`
 * first reads the agent profile from the context's data directory, then loads the user profile by
 * data directory and public key. It flattens each into "key: value" lines under its own heading.
 * Each source falls back to an empty object when its inputs are absent or the lookup yields
 * nothing, and then prints a "No ... data available" line. The result is always an
 * already-completed successful Future, and `healthCheck` always reports healthy.
 */
package unnamed

import com.typesafe.scalalogging.LazyLogging
import hefty.core.instrument._
import io.circe.{Json, JsonObject}

import scala.concurrent.{ExecutionContext, Future}

class IdentityInstrument extends Instrument with LazyLogging {
  override val name: String = "identity"
  override val origin: InstrumentOrigin = InstrumentOrigin.Internal
  override val riskLevel: RiskLevel = RiskLevel.ReadOnly
  /**
   * The input schema declares no properties, so the instrument takes no arguments. Timeouts are in
   * milliseconds: 2000 by default and 5000 at most.
   */
  override val metadata: InstrumentMetadata = InstrumentMetadata(
    name = name,
    category = InstrumentCategory.System,
    description = "Get identity information for both the agent and the current user. Returns agent identity (name, avatar, wallet addresses) and user identity (display name, public key, linked accounts).",
    accessMode = AccessMode.Shared,
    platform = Platform.All,
    inputSchema = Json.obj(
      "type" -> Json.fromString("object"),
      "properties" -> Json.obj(),
      "required" -> Json.arr()
    ),
    outputSchema = Json.obj(
      "type" -> Json.fromString("object"),
      "properties" -> Json.obj(
        "agent" -> Json.obj("type" -> Json.fromString("object"), "description" -> Json.fromString("Agent identity data including name, avatar_url, name_url, walletAddresses")),
        "user" -> Json.obj("type" -> Json.fromString("object"), "description" -> Json.fromString("User identity data including displayName, publicKey, accounts"))
      )
    ),
    sideEffects = List.empty,
    defaultTimeoutMs = 2000,
    maxTimeoutMs = 5000,
    keywords = List(
      "identity",
      "agent",
      "user",
      "profile",
      "avatar",
      "name",
      "self",
      "account",
      "telegram",
      "github",
      "linkedin",
      "gitlab",
      "whatsapp",
      "discord",
      "address"
    )
  )

  override def invoke(json: Json, context: InvocationContext)(implicit ec: ExecutionContext): Future[InstrumentResult] = {
    val startMillis = System.currentTimeMillis()

    // The agent profile drops avatarPath, avatarUrl and nameUrl, then appends the URL values at
    // the end as avatar_url and name_url. For example, {"name":"A","avatarUrl":"u"} becomes
    // {"name":"A","avatar_url":"u"}. Non-string URL values are lost, and a non-object profile
    // becomes empty.
    val agentJson: Json = context.dataDir match {
      case Some(path) =>
        AgentProfile.readProfile(path).map { json =>
          val obj = json.asObject.getOrElse(JsonObject.empty)
          val avatarUrl = obj("avatarUrl").flatMap(_.asString)
          val nameUrl = obj("nameUrl").flatMap(_.asString)
          val keysToRemove = Set("avatarPath", "avatarUrl", "nameUrl")
          val filtered = obj.toList.filterNot { case (k, _) => keysToRemove.contains(k) }
          val avatarFields = avatarUrl.map("avatar_url" -> Json.fromString(_))
          val nameFields = nameUrl.map("name_url" -> Json.fromString(_))
          Json.obj((filtered ++ avatarFields.toSeq ++ nameFields.toSeq): _*)
        }.getOrElse(Json.obj())
      case None => Json.obj()
    }

    // The user profile is loaded only when both a data directory and a public key are present.
    val userJson: Json =
      (context.dataDir, context.publicKey) match {
        case (Some(path), Some(publicKeyValue)) =>
          ProfileStore.loadProfile(path, publicKeyValue).getOrElse(Json.obj())
        case _ =>
          Json.obj()
      }

    val buffer = scala.collection.mutable.ListBuffer[String]()

    buffer += "== Agent Identity =="
    val agentFields = agentJson.asObject.getOrElse(JsonObject.empty)
    if (agentFields.nonEmpty) {
      // Flattening goes one level deep. For example, {"accounts":{"github":"x"}} prints
      // "accounts.github: x". Numbers, booleans, arrays and deeper nesting are skipped silently.
      agentFields.toList.foreach { case (k, v) =>
        v.asString match {
          case Some(str) => buffer += s"$k: $str"
          case None =>
            v.asObject.foreach(_.toList.foreach { case (k2, v2) =>
              v2.asString.foreach { s => buffer += s"$k.$k2: $s" }
            })
        }
      }
    } else {
      buffer += "No agent identity data available"
    }

    // A blank line separates the two sections in the joined text.
    buffer += ""
    buffer += "== User Identity =="

    val userFields = userJson.asObject.getOrElse(JsonObject.empty)
    if (userFields.nonEmpty) {
      userFields.toList.foreach { case (k, v) =>
        v.asString match {
          case Some(str) => buffer += s"$k: $str"
          case None =>
            v.asObject.foreach(_.toList.foreach { case (k2, v2) =>
              v2.asString.foreach { s => buffer += s"$k.$k2: $s" }
            })
        }
      }
    } else {
      buffer += "No user identity data available"
    }

    val text = buffer.mkString("\n")

    // The elapsed time covers the synchronous profile reads and formatting, because all work
    // finishes before the Future is created.
    val elapsed = System.currentTimeMillis() - startMillis
    Future.successful(InstrumentResult.stdio(stdout = text, durationMs = elapsed))
  }

  override def healthCheck()(implicit context: ExecutionContext): scala.concurrent.Future[InstrumentHealth] = {
    Future.successful(InstrumentHealth.Healthy)
  }
}
