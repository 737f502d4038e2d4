package stubs

import java.io.File
import java.net.{InetSocketAddress, ServerSocket, Socket}
import scala.util.Using

/** Starts the MCP reference server (`@modelcontextprotocol/server-everything`, installed by
  * `npm ci` from the repo's package.json) over Streamable HTTP, as the MCP endpoint that
  * McpClientImpl and DynamicMcpInstrument talk to. The server is the real npm package; this only
  * launches it for tests: `node node_modules/@modelcontextprotocol/server-everything/dist/index.js
  * streamableHttp` with `PORT` set, the same as `MCP_PORT=<port> npm run stub:mcp`.
  *
  * Its endpoint is `http://127.0.0.1:<port>/mcp`; its tools include `echo` (argument `message`)
  * and `get-sum` (arguments `a`, `b`).
  */
final class McpServer private (process: Process, val port: Int):

  def url: String = s"http://127.0.0.1:$port/mcp"

  def stop(): Unit =
    process.descendants().forEach(p => p.destroy(): Unit)
    process.destroy()

object McpServer:

  private val Script = "node_modules/@modelcontextprotocol/server-everything/dist/index.js"

  /** True when `npm ci` has installed the server under `dir`. */
  def installed(dir: File = new File(".")): Boolean = new File(dir, Script).isFile

  /** Launches the server on `port` (0 picks a free one) and waits until it accepts connections. */
  def start(port: Int = 0, dir: File = new File("."), timeoutMs: Long = 30000): McpServer =
    if !installed(dir) then
      throw IllegalStateException(s"$Script is missing under ${dir.getAbsolutePath}: run `npm ci` first")
    val chosen = if port > 0 then port else Using.resource(new ServerSocket(0))(_.getLocalPort)
    val builder = new ProcessBuilder("node", Script, "streamableHttp").directory(dir).redirectErrorStream(true)
      .redirectOutput(ProcessBuilder.Redirect.DISCARD)
    builder.environment().put("PORT", chosen.toString)
    val process = builder.start()
    val deadline = System.currentTimeMillis() + timeoutMs
    def accepting: Boolean =
      try Using.resource(new Socket()) { s => s.connect(new InetSocketAddress("127.0.0.1", chosen), 500); true }
      catch case _: java.io.IOException => false
    while !accepting do
      if !process.isAlive then throw IllegalStateException(s"MCP server exited with code ${process.exitValue()}")
      if System.currentTimeMillis() > deadline then
        process.destroy()
        throw IllegalStateException(s"MCP server did not open port $chosen within $timeoutMs ms")
      Thread.sleep(100)
    new McpServer(process, chosen)
