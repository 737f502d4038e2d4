/*
 * Loads one image, either from a local path or by downloading a URL to a temporary file, and turns
 * it into an attachment of the current activity. `execute` first resolves a local file through
 * `downloadImage` or path checks, then validates size and media type, reads pixel dimensions with
 * ImageIO, copies the file via `createAttachment` and returns a markdown summary with the
 * attachment reference. A downloaded temporary file is removed in the `finally` block once the
 * copy is done, so only the attachment copy remains.
 */
package unnamed

import io.circe.Json

import javax.imageio.ImageIO
import java.nio.file.{Files, Path, StandardCopyOption}
import java.util.UUID
import scala.concurrent.{ExecutionContext, Future}

import hefty.core.instrument.*
import hefty.core.instrument.InstrumentHelpers.*

object ImageAssistInstrument extends Instrument:

  /**
   * The input schema defaults here (command "inspect", 20 MB limit) are repeated as literals in
   * `execute`, so changing one without the other makes the advertised defaults differ from the
   * applied ones.
   */
  val metadata: InstrumentMetadata = InstrumentMetadata(
    name = "image_assist",
    category = InstrumentCategory.Filesystem,
    description =
      "Load and analyze images from local files or URLs. Supports inspect command for detailed image metadata. " +
        "Images become visible in the next reasoning step.",
    accessMode = AccessMode.Shared,
    platform = Platform.All,
    sideEffects = List.empty,
    defaultTimeoutMs = 60_000L,
    maxTimeoutMs = 300_000L,
    keywords = List(
      "image", "inspect", "view", "visual", "picture", "photo",
      "screenshot", "analyse", "analyze", "see", "look", "assist"
    ),
    inputSchema = makeSchema(
      "command" -> propWithDefault(
        "string",
        "Command to execute: 'inspect' for image analysis (default).",
        Json.fromString("inspect")
      ),
      "path" -> prop("string", "Absolute path to a local image file. Either 'path' or 'url' must be provided."),
      "url" -> prop("string", "URL to download the image from. Either 'path' or 'url' must be provided."),
      "maxBytes" -> propWithDefault("integer", "Maximum file size in bytes (default 20 MB)", Json.fromInt(20 * 1024 * 1024))
    ),
    outputSchema = Json.obj(
      "type" -> Json.fromString("object"),
      "properties" -> Json.obj(
        "path"      -> prop("string",  "Resolved local file path of the image"),
        "mediaType" -> prop("string",  "MIME type of the image"),
        "width"     -> prop("integer", "Image width in pixels"),
        "height"    -> prop("integer", "Image height in pixels"),
        "sizeBytes" -> prop("integer", "File size in bytes"),
        "format"    -> prop("string",  "Image format (png, jpeg, gif, etc.)")
      )
    )
  )

  override lazy val name: String = metadata.name

  override val origin: InstrumentOrigin = InstrumentOrigin.Internal
  /**
   * Derived from the empty side-effect list and the Filesystem category rather than declared
   * directly.
   */
  override val riskLevel: RiskLevel = RiskLevel.fromSideEffects(metadata.sideEffects, metadata.category)

  private val supportedFormats: Map[String, String] = Map(
    ".png"  -> "image/png",
    ".jpg"  -> "image/jpeg",
    ".jpeg" -> "image/jpeg",
    ".gif"  -> "image/gif",
    ".webp" -> "image/webp",
    ".bmp"  -> "image/bmp",
    ".tiff" -> "image/tiff",
    ".tif"  -> "image/tiff"
  )

  def invoke(json: Json, context: InvocationContext)(using ExecutionContext): Future[InstrumentResult] =
    // `execute` does blocking file and network I/O, so it runs inside a Future on the caller's
    // ExecutionContext.
    Future(execute(json, context))

  private def execute(json: Json, context: InvocationContext): InstrumentResult =
    // Missing or wrongly typed fields fall back to defaults instead of failing; `command` is read
    // but no branch depends on it.
    val command  = json.hcursor.get[String]("command").getOrElse("inspect")
    // Blank or whitespace-only strings count as absent, so `"path": "  "` with a URL falls through
    // to the download.
    val path     = json.hcursor.get[String]("path").toOption.filter(_.trim.nonEmpty)
    val url      = json.hcursor.get[String]("url").toOption.filter(_.trim.nonEmpty)
    val maxBytes = json.hcursor.get[Int]("maxBytes").getOrElse(20 * 1024 * 1024)

    if path.isEmpty && url.isEmpty then
      return error("MISSING_SOURCE", "Either 'path' or 'url' must be provided")

    // Resolve local file — download remote URLs to a temp file
    val localPath: Either[InstrumentResult, Path] = path match
      case Some(p) =>
        val resolved = context.resolvePath(p)
        if !Files.exists(resolved) then Left(error("NOT_FOUND", s"File not found: $resolved"))
        else if Files.isDirectory(resolved) then Left(error("IS_DIRECTORY", s"Path is a directory: $resolved"))
        else if !Files.isReadable(resolved) then Left(error("NOT_READABLE", s"File is not readable: $resolved"))
        else Right(resolved)
      case None =>
        // `url.get` cannot fail here because the early return above guarantees a URL when `path`
        // is empty.
        downloadImage(url.get, maxBytes, context)

    try localPath match
      case Left(errResult) => errResult
      case Right(file) =>
        // Size check on the actual file
        val actualSize = Files.size(file)
        // The limit is checked again on the real file, since the `maxBytes` limit is otherwise
        // enforced only inside the download step.
        if actualSize > maxBytes then
          return error("FILE_TOO_LARGE", s"Image file is ${SizeFormatter.formatSize(actualSize)}, exceeds limit of ${SizeFormatter.formatSize(maxBytes.toLong)}")

        if actualSize == 0 then
          return error("EMPTY_FILE", "Image file is empty")

        // Detect media type
        val ext       = extensionOf(file.toString)
        // The map lookup uses the lowercased extension, e.g. "Photo.JPG" gives ".jpg" and
        // "image/jpeg"; `probeMediaType` runs only for unlisted extensions, and its empty result
        // fails the check below.
        val mediaType = supportedFormats.getOrElse(ext, probeMediaType(file))
        if !mediaType.startsWith("image/") then
          return error("UNSUPPORTED_FORMAT", s"Not a supported image format (extension: '$ext'). Supported: ${supportedFormats.keys.mkString(", ")}")

        // Read dimensions
        val (width, height) = try
          // ImageIO.read returns null when no installed reader understands the format, which
          // leaves the dimensions as "unknown" without failing the call.
          val img = ImageIO.read(file.toFile)
          if img != null then (Some(img.getWidth), Some(img.getHeight)) else (None, None)
        catch
          case _: Exception => (None, None)

        val dimensions = width match
          case Some(w) => s"${w}×${height.getOrElse("?")}px"
          case None => "unknown"

        // Turns "image/jpeg" into "jpeg" for the summary table.
        val format = mediaType.stripPrefix("image/")

        // Copy to activity attachments dir
        createAttachment(file, mediaType, context) match
          case Left(errResult) => errResult
          case Right(ref) =>
            // This local `url` shadows the input URL; the link is built from the activity id and
            // the stored file name.
            val url = s"/api/v1/activities/${context.activityId}/files/attachments/${ref.fileName}"
            val content =
              s"""## Image Loaded
                 |
                 || Property | Value |
                 ||---|---|
                 || Format | $format |
                 || Dimensions | $dimensions |
                 || Size | ${SizeFormatter.formatSize(actualSize)} |
                 |
                 |Image available as [attachment]($url).""".stripMargin
            InstrumentResult.stdio(content, attachments = List(ref))
    finally
      // Only a downloaded temporary file is deleted; a user's own local file is never touched, and
      // a Left result has no file to remove.
      if path.isEmpty then localPath.foreach(Files.deleteIfExists)

  private def downloadImage(url: String, maxBytes: Int, context: InvocationContext): Either[InstrumentResult, Path] =
    // Stays null until the temp file exists, so the catch block deletes only a file that was
    // actually created.
    var tmpFile: Path = null
    try
      val connection = openConnection(url, context)
      connection.setRequestMethod("GET")
      connection.setConnectTimeout(10_000)
      connection.setReadTimeout(20_000)
      connection.setInstanceFollowRedirects(true)

      val responseCode = connection.getResponseCode
      // Codes below 400 proceed; redirects are followed by the connection itself.
      if responseCode >= 400 then
        connection.disconnect()
        return Left(error("DOWNLOAD_FAILED", s"HTTP $responseCode downloading $url"))

      // Detect format from Content-Type
      val contentType = Option(connection.getContentType).getOrElse("")
      // This is -1 when the server sends no length, so the check below passes and the limit is
      // enforced while streaming instead.
      val contentLength = connection.getContentLengthLong

      if contentLength > maxBytes then
        connection.disconnect()
        return Left(error("FILE_TOO_LARGE", s"Remote image is ${SizeFormatter.formatSize(contentLength)}, exceeds limit of ${SizeFormatter.formatSize(maxBytes.toLong)}"))

      // The Content-Type picks the temp file suffix, e.g. "image/jpeg" gives ".jpg"; the suffix
      // later drives media type lookup in `execute`.
      val ext = contentType match
        case ct if ct.contains("jpeg") || ct.contains("jpg") => ".jpg"
        case ct if ct.contains("png")  => ".png"
        case ct if ct.contains("gif")  => ".gif"
        case ct if ct.contains("webp") => ".webp"
        case ct if ct.contains("bmp")  => ".bmp"
        case ct if ct.contains("tiff") => ".tiff"
        case _ =>
          // Fallback: use URL extension or default to .png
          val fromUrl = extensionOf(url.split('?').head)
          if fromUrl.nonEmpty then fromUrl else ".png"

      tmpFile = Files.createTempFile("hefty-image-assist-", ext)
      val inputStream = connection.getInputStream

      try
        val outputStream = Files.newOutputStream(tmpFile)

        try
          val buffer = new Array[Byte](8192)
          var total = 0L
          var read = inputStream.read(buffer)
          // The count is updated before writing, so the chunk that would cross the limit is never
          // written.
          while read > 0 do
            total += read
            if total > maxBytes then
              outputStream.close()
              inputStream.close()
              connection.disconnect()
              // The temp file is deleted here because the caller receives only a Left and has no
              // path to clean up.
              Files.deleteIfExists(tmpFile)
              return Left(error("FILE_TOO_LARGE", s"Download exceeded limit of ${SizeFormatter.formatSize(maxBytes.toLong)}"))
            outputStream.write(buffer, 0, read)
            read = inputStream.read(buffer)
          outputStream.flush()
        finally
          outputStream.close()
      finally
        inputStream.close()
        connection.disconnect()

      Right(tmpFile)
    catch
      case e: Exception =>
        if tmpFile != null then Files.deleteIfExists(tmpFile)
        Left(error("DOWNLOAD_ERROR", s"Failed to download image: ${e.getMessage}"))

  /**
   * Copies the image to attachments/<random UUID><extension> under the activity directory, so
   * repeated loads of one file never collide; the UUID doubles as the attachment id.
   */
  private def createAttachment(path: Path, mediaType: String, context: InvocationContext): Either[InstrumentResult, AttachmentRef] =
    try
      val size = Files.size(path)
      val fileName = path.getFileName.toString

      context.activityDir match
        case Some(dir) =>
          val attachmentsDir = dir.resolve("attachments")
          Files.createDirectories(attachmentsDir)
          val id = UUID.randomUUID().toString
          val ext = extensionOf(path.toString)
          val target = attachmentsDir.resolve(s"$id$ext")
          Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING)
          Right(AttachmentRef(id, mediaType, target.getFileName.toString, size))
        case None =>
          // No activity dir — still return an attachment ref without copying
          Right(AttachmentRef(fileName, mediaType, fileName, size))
    catch
      case e: Exception =>
        Left(error("ATTACHMENT_ERROR", s"Failed to create image attachment: ${e.getMessage}"))

  def healthCheck()(using ExecutionContext): Future[InstrumentHealth] =
    Future.successful(InstrumentHealth.Healthy)

  private def extensionOf(s: String): String =
    val lower = s.toLowerCase
    val i = lower.lastIndexOf('.')
    // Returns the lowercased suffix including the dot, e.g. "Photo.JPEG" gives ".jpeg", or "" when
    // there is no dot.
    if -1 == i then "" else lower.substring(i)

  /**
   * Files.probeContentType may return null, which is mapped to "" so the image check in `execute`
   * rejects it.
   */
  private def probeMediaType(path: Path): String = Option(Files.probeContentType(path)).getOrElse("")
