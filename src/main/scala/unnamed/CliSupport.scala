/*
 * Helpers for running an external command: optional UTF-8 input goes to the child's stdin, and its
 * stdout and stderr are read fully into builders.
 */
package unnamed

import scala.io.Source
import scala.concurrent.duration.Duration

private object CliSupport:
  import java.io.{IOException, InputStream, OutputStream}
  import scala.sys.process.Process

  var Result: KeyringStore.Result = null
  val CliTimeout: Duration = Duration(5, "seconds")
  val defaultCliRunner: KeyringStore.CliRunner = KeyringStore.ProcessCliRunner()

  /**
   * Closes the stream even when value is None so the child sees end of input, and any IOException
   * from writing is ignored.
   */
  def writeInput(value: Option[String], stream: OutputStream): Unit =
    try
      value.foreach { text =>
        stream.write(text.getBytes("UTF-8"))
        stream.flush()
      }
      stream.close()
    catch
      case _: IOException => ()

  /**
   * Blocks until the stream ends, and the stream is closed even if reading fails.
   */
  def readOutputInto(builder: StringBuilder, stream: InputStream): Unit =
    try builder.append(Source.fromInputStream(stream)("UTF-8").mkString)
    finally stream.close()

  def readErrorInto(builder: StringBuilder, stream: InputStream): Unit =
    try builder.append(Source.fromInputStream(stream)("UTF-8").mkString)
    finally stream.close()

  def exitCodeOf(process: Process): Int = process.exitValue()

  def emptyString: String = ""
