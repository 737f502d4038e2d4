/*
 * Routes secret operations to one cached SecretStore per path and replaces {{secret:NAME}}
 * placeholders in JSON string values. The provider builds a store on the first use of a path, so
 * setCurrentProvider only affects paths not yet requested. Resolution returns the rewritten JSON
 * plus the names that had no secret.
 */
package unnamed

import io.circe.Json

import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import java.util.regex.Matcher
import scala.util.Try

object SecretResolver:
  /**
   * Names must start with a letter or underscore, so a hyphenated placeholder is never matched and
   * stays as written.
   */
  private val SecretPlaceholderPattern = "\\{\\{secret:([A-Za-z_][A-Za-z0-9_]*)\\}\\}".r

  private var currentProvider: Path => SecretStore = { path => new EncryptedSecretStore(path) }
  private val storeCache = new ConcurrentHashMap[Path, SecretStore]()

  def setCurrentProvider(provider: Path => SecretStore): Unit =
    currentProvider = provider

  def storeFor(path: Path): SecretStore =
    // computeIfAbsent builds at most one store per path key, and a later provider change never
    // replaces a cached store.
    storeCache.computeIfAbsent(path, p => currentProvider(p))

  def saveSecret(path: Path, group: String, key: String, value: String, description: Option[String]): Try[Unit] =
    storeFor(path).saveSecret(group, key, value, description)

  def readSecrets(path: Path, group: String): Try[List[SecretMeta]] =
    storeFor(path).listSecrets(group)

  def listSecretInfos(path: Option[Path], group: Option[String]): List[SecretInfo] =
    (path, group) match
      case (Some(p), Some(g)) =>
        readSecrets(p, g) match
          case scala.util.Success(metas) => metas.map(m => SecretInfo(m.key, m.description))
          // A read failure yields an empty list, the same result as a missing path or group.
          case scala.util.Failure(_) => List.empty
      case _ => List.empty

  def resolvePlaceholders(path: Path, group: String, json: Json): Try[(Json, Set[String])] =
    storeFor(path).loadSecrets(group).map { store =>
      val secrets = store.secrets.map { case (k, entry) => k -> entry.value }
      substituteJson(secrets, json)
    }

  private def substituteJson(map: Map[String, String], json: Json): (Json, Set[String]) =
    var missing = Set.empty[String]
    def substituteString(j: Json, s: String): Json =
      if SecretPlaceholderPattern.findFirstIn(s).isDefined then
        val replaced = SecretPlaceholderPattern.replaceAllIn(s, m =>
          map.get(m.group(1)) match
            case Some(value) => Matcher.quoteReplacement(value)
            case None =>
              missing = missing + m.group(1)
              m.matched
        )
        Json.fromString(replaced)
      else
        j

    def walk(j: Json): Json = j.fold(
      jsonNull = j,
      jsonBoolean = _ => j,
      jsonNumber = _ => j,
      jsonString = s => substituteString(j, s),
      jsonArray = arr => Json.arr(arr.map(walk): _*),
      jsonObject = obj =>
        val updated = obj.toList.map { case (k, v) => k -> walk(v) }
        Json.obj(updated: _*)
    )

    val result = walk(json)
    (result, missing)
