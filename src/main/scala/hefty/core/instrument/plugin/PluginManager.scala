package hefty.core.instrument.plugin

import com.typesafe.scalalogging.LazyLogging
import hefty.core.instrument.*
import io.circe.{Decoder, Encoder, Json}
import io.circe.parser.decode
import io.circe.syntax.*

import java.net.URLClassLoader
import java.nio.file.{Files, Path, StandardCopyOption}
import java.util.concurrent.ConcurrentHashMap
import java.util.jar.JarFile
import scala.concurrent.{ExecutionContext, Future}
import scala.jdk.CollectionConverters.*
import scala.util.{Try, Using}

/** Why a plugin JAR could not be loaded; `reason` classifies it, `message` explains it. */
final case class PluginLoadError(reason: String, message: String)

object PluginLoadError:
  given Encoder[PluginLoadError] = Encoder.AsObject.derived

/**
 * The `hefty-plugin.json` at the root of a plugin JAR.
 *
 * @param instruments fully qualified names of the classes implementing [[Instrument]]; each has a
 *                    constructor taking the plugin config (`Map[String, String]`) or none
 * @param configSchema JSON schema of the plugin's settings
 * @param localizations translation keys and texts by language
 */
final case class PluginManifest(
  id: String,
  name: String,
  version: String,
  description: Option[String],
  instruments: List[String],
  configSchema: Option[Json],
  localizations: Map[String, Map[String, String]]
)

object PluginManifest:
  val FileName = "hefty-plugin.json"
  given Encoder[PluginManifest] = Encoder.AsObject.derived
  given Decoder[PluginManifest] = Decoder.instance { c =>
    for
      id <- c.get[String]("id")
      name <- c.get[String]("name")
      version <- c.get[String]("version")
      description <- c.get[Option[String]]("description")
      instruments <- c.getOrElse[List[String]]("instruments")(Nil)
      configSchema <- c.get[Option[Json]]("configSchema")
      localizations <- c.getOrElse[Map[String, Map[String, String]]]("localizations")(Map.empty)
    yield PluginManifest(id, name, version, description, instruments, configSchema, localizations)
  }

/** A loaded plugin: its manifest, JAR and the names of the instruments it registered. */
final case class PluginInfo(manifest: PluginManifest, jarPath: String, instruments: List[String])

object PluginInfo:
  given Encoder[PluginInfo] = Encoder.AsObject.derived

/** A JAR that failed to load, with the classified error. */
final case class FailedPlugin(jarPath: String, reason: String, message: String)

object FailedPlugin:
  given Encoder[FailedPlugin] = Encoder.AsObject.derived

/** Presents a plugin's instrument with the plugin as its origin. */
final class PluginInstrument(pluginId: String, val delegate: Instrument) extends Instrument:
  def name: String = delegate.name
  val origin: InstrumentOrigin = InstrumentOrigin.Plugin(pluginId)
  def riskLevel: RiskLevel = delegate.riskLevel
  def metadata: InstrumentMetadata = delegate.metadata
  def invoke(json: Json, context: InvocationContext)(implicit ec: ExecutionContext): Future[InstrumentResult] =
    delegate.invoke(json, context)
  def healthCheck()(implicit ec: ExecutionContext): Future[InstrumentHealth] = delegate.healthCheck()

/**
 * Installs, loads and removes plugin JARs kept in `pluginsDir`. Each plugin's settings are kept
 * beside its JAR as `<id>.config.json`.
 *
 * @param register adds a loaded instrument to the instrument registry
 * @param unregister removes an instrument by name
 */
final class PluginManager(
  pluginsDir: Path,
  register: Instrument => Unit,
  unregister: String => Unit
) extends LazyLogging:

  private final case class Loaded(info: PluginInfo, loader: URLClassLoader, instruments: List[Instrument])

  private val loaded = new ConcurrentHashMap[String, Loaded]()
  private val failed = new ConcurrentHashMap[String, FailedPlugin]()

  /** Loads every JAR already in the plugins directory; failures are recorded, not thrown. */
  def loadInstalled(): Unit =
    Files.createDirectories(pluginsDir)
    val jars = Using.resource(Files.list(pluginsDir))(_.iterator().asScala.filter(_.toString.endsWith(".jar")).toList)
    jars.sortBy(_.toString).foreach { jar =>
      load(jar) match
        case Right(manifest) => logger.info("Loaded plugin {} v{} from {}", manifest.id, manifest.version, jar)
        case Left(e) => logger.warn("Failed to load plugin {}: {}", jar, e.message)
    }

  /** Copies the JAR into the plugins directory and loads it. */
  def installPlugin(jar: Path): Either[PluginLoadError, PluginManifest] =
    if !Files.isRegularFile(jar) then Left(PluginLoadError("not_found", s"JAR not found: $jar"))
    else
      readManifest(jar).flatMap { manifest =>
        if loaded.containsKey(manifest.id) then
          Left(PluginLoadError("already_installed", s"Plugin already installed: ${manifest.id}"))
        else
          Files.createDirectories(pluginsDir)
          val target = pluginsDir.resolve(s"${manifest.id}.jar")
          if target.toAbsolutePath.normalize().getParent != pluginsDir.toAbsolutePath.normalize() then
            Left(PluginLoadError("invalid_manifest", s"Invalid plugin id: ${manifest.id}"))
          else
            if jar.toAbsolutePath.normalize() != target.toAbsolutePath.normalize() then
              Files.copy(jar, target, StandardCopyOption.REPLACE_EXISTING)
            val result = load(target)
            if result.isLeft then Try(Files.deleteIfExists(target))
            result
      }

  /** The plugins currently loaded. */
  def listPlugins: List[PluginInfo] = loaded.values.asScala.map(_.info).toList.sortBy(_.manifest.id)

  /** JARs that failed to load since start. */
  def listFailedPlugins: List[FailedPlugin] = failed.values.asScala.toList.sortBy(_.jarPath)

  def getPlugin(id: String): Option[PluginInfo] = Option(loaded.get(id)).map(_.info)

  /** The plugin's saved settings; empty when none were saved. */
  def getPluginConfig(id: String): Map[String, String] =
    val file = configFile(id)
    if Files.exists(file) then decode[Map[String, String]](Files.readString(file)).getOrElse(Map.empty)
    else Map.empty

  def getConfigSchema(id: String): Option[Json] = getPlugin(id).flatMap(_.manifest.configSchema)

  /**
   * Saves the plugin's settings. When the plugin is loaded its instruments are created again with
   * them and true is returned; otherwise they apply at the next start.
   */
  def updatePluginConfig(id: String, config: Map[String, String]): Boolean =
    Files.createDirectories(pluginsDir)
    Files.writeString(configFile(id), config.asJson.spaces2)
    Option(loaded.get(id)) match
      case Some(plugin) =>
        instantiate(plugin.info.manifest, plugin.loader, config) match
          case Right(instruments) =>
            plugin.instruments.foreach(i => unregister(i.name))
            instruments.foreach(register)
            loaded.put(id, plugin.copy(instruments = instruments))
            true
          case Left(e) =>
            logger.warn("Plugin {} config saved but not applied: {}", id, e.message)
            false
      case None => false

  /** Unregisters the plugin's instruments and deletes its JAR; false when it is not loaded. */
  def unloadPlugin(id: String): Boolean =
    Option(loaded.remove(id)) match
      case Some(plugin) =>
        plugin.instruments.foreach(i => unregister(i.name))
        Try(plugin.loader.close())
        Try(Files.deleteIfExists(Path.of(plugin.info.jarPath)))
        true
      case None => false

  /** Translations of plugin instrument names and descriptions: `instrument.<name>.name` / `.description`. */
  def instrumentLocalizationKeys(language: String): Map[String, String] =
    loaded.values.asScala.toList.flatMap(_.instruments).flatMap { i =>
      i.metadata.localizations.get(language).toList.flatMap { l =>
        l.name.map(s"instrument.${i.name}.name" -> _).toList ++
          l.description.map(s"instrument.${i.name}.description" -> _).toList
      }
    }.toMap

  /** Translation keys the plugins' manifests carry for the language. */
  def pluginLocalizationKeys(language: String): Map[String, String] =
    loaded.values.asScala.toList.flatMap(_.info.manifest.localizations.getOrElse(language, Map.empty)).toMap

  /** Closes every plugin class loader. */
  def shutdown(): Unit =
    loaded.values.asScala.foreach(p => Try(p.loader.close()))

  private def configFile(id: String): Path = pluginsDir.resolve(s"$id.config.json")

  private def readManifest(jar: Path): Either[PluginLoadError, PluginManifest] =
    Try(Using.resource(JarFile(jar.toFile)) { jarFile =>
      Option(jarFile.getEntry(PluginManifest.FileName)).map { entry =>
        new String(jarFile.getInputStream(entry).readAllBytes(), "UTF-8")
      }
    }).toEither.left.map(e => PluginLoadError("invalid_jar", s"Cannot read JAR: ${e.getMessage}")).flatMap {
      case None => Left(PluginLoadError("missing_manifest", s"${PluginManifest.FileName} not found in JAR"))
      case Some(text) =>
        decode[PluginManifest](text).left.map(e => PluginLoadError("invalid_manifest", s"Invalid manifest: ${e.getMessage}"))
    }

  private def instantiate(
    manifest: PluginManifest,
    loader: ClassLoader,
    config: Map[String, String]
  ): Either[PluginLoadError, List[Instrument]] =
    manifest.instruments.foldLeft[Either[PluginLoadError, List[Instrument]]](Right(Nil)) { (acc, className) =>
      acc.flatMap { list =>
        Try {
          val cls = Class.forName(className, true, loader)
          val instance = Try(cls.getConstructor(classOf[Map[?, ?]])).toOption match
            case Some(c) => c.newInstance(config)
            case None => cls.getConstructor().newInstance()
          instance match
            case i: Instrument => Right(PluginInstrument(manifest.id, i))
            case _ => Left(PluginLoadError("not_an_instrument", s"$className does not implement Instrument"))
        }.toEither.left.map {
          case e: ClassNotFoundException => PluginLoadError("class_not_found", s"Class not found: ${e.getMessage}")
          case e: java.lang.reflect.InvocationTargetException =>
            PluginLoadError("instantiation_failed", s"Cannot create $className: ${e.getCause.getMessage}")
          case e => PluginLoadError("instantiation_failed", s"Cannot create $className: ${e.getMessage}")
        }.flatten.map(list :+ _)
      }
    }

  private def load(jar: Path): Either[PluginLoadError, PluginManifest] =
    val result = readManifest(jar).flatMap { m =>
      if loaded.containsKey(m.id) then Left(PluginLoadError("already_installed", s"Plugin already installed: ${m.id}"))
      else Right(m)
    }.flatMap { manifest =>
      val loader = URLClassLoader(Array(jar.toUri.toURL), getClass.getClassLoader)
      instantiate(manifest, loader, getPluginConfig(manifest.id)) match
        case Left(e) =>
          Try(loader.close())
          Left(e)
        case Right(instruments) =>
          instruments.foreach(register)
          loaded.put(manifest.id, Loaded(PluginInfo(manifest, jar.toString, instruments.map(_.name)), loader, instruments))
          Right(manifest)
    }
    result match
      case Left(e) => failed.put(jar.toString, FailedPlugin(jar.toString, e.reason, e.message))
      case Right(_) => failed.remove(jar.toString)
    result
