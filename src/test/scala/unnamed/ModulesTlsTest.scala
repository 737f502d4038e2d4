/*
 * Checks two start-up paths of the server: modules found through ServiceLoader, and a configured
 * CA file being trusted for outgoing HTTPS. The two test modules record their shutdown in the
 * shared shutdowns buffer, which the module test reads after shutdownModules. The companion makes
 * a self-signed certificate with keytool and resets the trust installer's flag. The suite runs a
 * local HTTPS server with that certificate. extraConfig then points the platform URL at that
 * server and lists the CA file, resetting the trust flag first so the server under test installs
 * it.
 */
package unnamed

import com.sun.net.httpserver.{HttpsConfigurator, HttpsServer}
import hefty.core.api.{HeftyModule, ModuleContext}
import io.circe.Json
import org.apache.pekko.http.scaladsl.Http
import org.apache.pekko.http.scaladsl.server.Directives.*
import org.apache.pekko.http.scaladsl.server.Route
import org.apache.pekko.http.scaladsl.server.RouteResult.routeToFunction

import java.io.FileInputStream
import java.net.InetSocketAddress
import java.nio.file.{Files, Path}
import java.security.KeyStore
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.{KeyManagerFactory, SSLContext}
import scala.collection.mutable.ListBuffer
import scala.concurrent.Await
import scala.concurrent.duration.DurationInt

/** A module found through java.util.ServiceLoader (listed in META-INF/services of the tests). */
class EchoTestModule extends HeftyModule:
  /**
   * Set by initialize and read by the ping route, so the route works only after initialization.
   */
  private var ctx: ModuleContext = null
  def id: String = "echo"
  def initialize(context: ModuleContext): Unit = ctx = context
  /**
   * Answers with the last name of the module's data directory, which the test expects to be the
   * module id.
   */
  def routes(): Route = path("ping")(get(complete(s"pong from ${ctx.moduleDataDir.getFileName}")))
  def shutdown(): Unit = ModulesTlsTest.shutdowns += id

/** A module whose start fails: the loader drops it and loads the others. */
class BrokenTestModule extends HeftyModule:
  def id: String = "broken"
  /**
   * Throwing here makes the loader drop this module. Its shutdown is never reached either, since
   * the buffer later holds only echo.
   */
  def initialize(context: ModuleContext): Unit = throw new IllegalStateException("cannot start")
  def routes(): Route = complete("never")
  def shutdown(): Unit = ModulesTlsTest.shutdowns += id

object ModulesTlsTest:
  /**
   * Collects the ids of modules whose shutdown ran, in call order; nothing here clears it.
   */
  val shutdowns: ListBuffer[String] = ListBuffer.empty

  /** A self-signed certificate for 127.0.0.1 (it is its own CA), made with keytool. */
  def makeCertificate(dir: Path): (Path, Path) =
    // keytool is taken from the running JVM's own home, so no separate tool needs to be on the
    // path.
    val keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString
    val store = dir.resolve("server.p12")
    val pem = dir.resolve("ca.pem")
    // Runs keytool with the given arguments and merges stderr into stdout, so the assertion
    // message carries any error text.
    def run(args: String*): Unit =
      val p = new ProcessBuilder((keytool +: args)*).redirectErrorStream(true).start()
      val out = String(p.getInputStream.readAllBytes())
      assert(p.waitFor() == 0, s"keytool failed: $out")
    run("-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=Hefty Test CA",
      "-ext", "san=ip:127.0.0.1", "-ext", "bc:c", "-validity", "2", "-storetype", "PKCS12",
      "-keystore", store.toString, "-storepass", "changeit", "-keypass", "changeit")
    // Exports just the certificate in PEM form (-rfc); this file is what the server is told to
    // trust.
    run("-exportcert", "-rfc", "-alias", "server", "-keystore", store.toString, "-storepass", "changeit", "-file", pem.toString)
    (store, pem)

  /** The trust is installed as the JVM default once per JVM; the test classes share one, so this
    * class clears the flag to have its server install its own configured trust. */
  def allowTrustInstall(): Unit =
    // Reaches the private installed flag by reflection; setting it to false lets trust be
    // installed again in this JVM.
    val f = TlsTrustInstaller.getClass.getDeclaredField("installed")
    f.setAccessible(true)
    f.get(TlsTrustInstaller).asInstanceOf[AtomicBoolean].set(false)

/** Modules loaded from the classpath with their routes, and a configured CA file trusted at start. */
class ModulesTlsTest extends ServerSuite:
  import ModulesTlsTest.*

  private val certDir = Files.createTempDirectory("hefty-tls-")
  private val (keyStore, caPem) = makeCertificate(certDir)
  private val https: HttpsServer =
    val ks = KeyStore.getInstance("PKCS12")
    ks.load(new FileInputStream(keyStore.toFile), "changeit".toCharArray)
    val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm)
    kmf.init(ks, "changeit".toCharArray)
    val ssl = SSLContext.getInstance("TLS")
    // Only key managers are given; null trust managers and a null random source make SSLContext
    // use its defaults.
    ssl.init(kmf.getKeyManagers, null, null)
    // Port 0 lets the OS pick a free port, which extraConfig reads back through getAddress; the
    // second 0 asks for the default backlog.
    val s = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    s.setHttpsConfigurator(HttpsConfigurator(ssl))
    // Every path answers 200 with an empty service list and empty usage, which is enough for the
    // platform connection test.
    s.createContext("/", ex => {
      val body = """{"services":[],"usage":{}}""".getBytes
      ex.getResponseHeaders.add("Content-Type", "application/json")
      // The length given sets a fixed Content-Length, so it must match the bytes written.
      ex.sendResponseHeaders(200, body.length)
      ex.getResponseBody.write(body)
      ex.close()
    })
    s.start()
    s

  override def extraConfig: String =
    allowTrustInstall()
    // Backslashes become forward slashes so a Windows path stays valid inside the quoted config
    // string.
    s"""hefty.tls.ca-pem-paths = ["${caPem.toString.replace("\\", "/")}"]
       |hefty.platform.url = "https://127.0.0.1:${https.getAddress.getPort}"
       |hefty.platform.api-key = "k"
       |""".stripMargin

  override def afterAll(): Unit =
    // The HTTPS server is stopped even if the parent cleanup throws; 0 means no wait for open
    // exchanges.
    try super.afterAll() finally https.stop(0)

  test("modules: each found module gets its data directory and its routes under /api/v1/modules/<id>; a failing one is dropped") {
    // The loader and the route binding need an actor system and an execution context in scope, and
    // the running server's are reused.
    given org.apache.pekko.actor.typed.ActorSystem[Nothing] = server.system
    given scala.concurrent.ExecutionContext = server.ec
    // Loading runs against the running server's services, and only echo survives because broken
    // throws in initialize.
    val loaded = HeftyModuleLoader.loadModules(server.services)
    assertEquals(loaded.modules.map(_.id), List("echo"))
    assert(Files.isDirectory(server.dataDir.resolve("modules").resolve("echo")))
    // A separate HeftyServer carrying the loaded route providers is bound on a free port to reach
    // the module route.
    val withModules = HeftyServer(server.services, "127.0.0.1", 0, loaded.routeProviders, None, headless = true)
    val binding = Await.result(Http().newServerAt("127.0.0.1", 0).bind(routeToFunction(withModules.routes)), 30.seconds)
    try
      val client = java.net.http.HttpClient.newHttpClient()
      val res = client.send(java.net.http.HttpRequest.newBuilder(
        java.net.URI.create(s"http://127.0.0.1:${binding.localAddress.getPort}/api/v1/modules/echo/ping")).build(),
        java.net.http.HttpResponse.BodyHandlers.ofString())
      assertEquals((res.statusCode, res.body), (200, "pong from echo"))
    finally Await.ready(binding.terminate(5.seconds), 10.seconds)
    HeftyModuleLoader.shutdownModules(loaded.modules)
    assertEquals(shutdowns.toList, List("echo"))
  }

  test("TLS: the server starts with the configured CA file trusted, so the platform over HTTPS is reached") {
    val token = server.setupAndLogin()
    // The connection test reaches the local HTTPS server, whose self-signed certificate is trusted
    // only through the configured CA file.
    val test = server.post("/api/v1/platform/test", Json.obj(), token)
    assertEquals(test.status, 200, test.body)
    assertEquals(test.json.hcursor.get[Boolean]("connected"), Right(true), test.body)
  }
