package unnamed

import org.apache.pekko.http.scaladsl.model.{ContentType, HttpCharsets, MediaTypes, StatusCodes}
import org.apache.pekko.http.scaladsl.server.Directives.*
import org.apache.pekko.http.scaladsl.server.Route

import java.nio.file.{Files, Path}

/** Content types taken from file names, and serving a file found under a base directory. */
object MimeTypes:

  /** The content type for a file name's extension; unknown extensions give application/octet-stream. */
  def fromFileName(fileName: String): ContentType =
    val dot = fileName.lastIndexOf('.')
    val ext = if dot < 0 then "" else fileName.substring(dot + 1).toLowerCase
    ContentType(MediaTypes.forExtension(ext), () => HttpCharsets.`UTF-8`)

  /**
   * Serves `subpath` under `baseDir`. When that file does not exist, its file name is looked up in
   * `baseDir` and then in each of `searchPaths`, in order. A path that leaves `baseDir`, or no file
   * found, is answered with 404.
   */
  def resolve(baseDir: Path, subpath: String, searchPaths: Seq[Path]): Route =
    val base = baseDir.toAbsolutePath.normalize
    val exact = base.resolve(subpath).normalize
    val candidates =
      if !exact.startsWith(base) then Seq.empty
      else
        val name = exact.getFileName.toString
        exact +: (base +: searchPaths).map(_.toAbsolutePath.normalize.resolve(name))
    candidates.find(Files.isRegularFile(_)) match
      case Some(file) => getFromFile(file.toFile, fromFileName(file.getFileName.toString))
      case None       => complete(JsonResponses.errorResponse("File not found", StatusCodes.NotFound))
