/*
 * Runs local filesystem operations chosen by the "command" field of a JSON request: reading,
 * writing, existence checks, attribute inspection, directory listing and glob search. invoke hands
 * the work to execute on the given ExecutionContext. execute reads command and path, rejects an
 * empty path or an http/https URL, then dispatches to one handler per command. Each handler
 * resolves the text path through InvocationContext.resolvePath, checks existence and type, and
 * returns plain text through InstrumentResult.stdio or a coded result from error. The object keeps
 * no mutable state between calls.
 */
package unnamed

import java.io.UnsupportedEncodingException
import java.nio.charset.{ StandardCharsets, UnsupportedCharsetException }
import java.nio.file.{ Files, InvalidPathException, Path, StandardOpenOption }
import java.nio.file.attribute.BasicFileAttributes
import java.time.Instant

import scala.concurrent.{ ExecutionContext, Future }
import scala.jdk.CollectionConverters.*

import io.circe.Json

import hefty.core.instrument.*
import hefty.core.instrument.InstrumentHelpers.*

/**
 * Filesystem file operations.
 *
 * Provides file reading, writing, inspection, listing, and search capabilities as an Instrument.
 *
 * Parameters:
 * - command (string, default "read") — operation: read, write, exists, attributes, list, search
 * - path (string, required for all) — the file or directory path
 * - encoding (string, optional) — character encoding for read (default UTF-8)
 * - maxBytes (int, optional) — max bytes to read (default 1MB)
 * - offset (int, optional) — byte offset to start reading from (default 0)
 * - content (string, required for write) — content to write
 * - createDirs (boolean, optional) — whether to create parent directories for write (default false)
 * - append (boolean, optional) — whether to append to a file instead of overwriting (default false)
 * - recursive (boolean, optional) — list/search subdirectories (default false for list, true for search)
 * - maxResults (int, optional) — maximum number of list/search results to return (default 1000)
 * - pattern (string, optional) — glob pattern for search command (default "*")
 *
 * Returns:
 * - stdout: textual content for read; confirmation message for write; directory listing for list; search results for search
 * - data (read): sizeBytes, readBytes and truncated merged into the result data
 */
object FileAssist extends Instrument:

  /**
   * The input schema requires only path. The defaults declared here for command, encoding,
   * maxBytes, offset and maxResults match the getOrElse fallbacks in the handlers, so a change to
   * one side should be copied to the other.
   */
  val metadata = InstrumentMetadata(
    name = "file_assist",
    category = InstrumentCategory.Filesystem,
    description = "Filesystem operations for reading, writing, listing, searching, and inspecting files and directories. " +
      "Use the 'command' parameter to select the operation. " +
      "Relative paths are resolved against the activity working directory. " +
      "To discover what files exist, use 'list' (list directory contents) or 'search' (find files by glob pattern).",
    accessMode = AccessMode.Shared,
    platform = Platform.All,
    inputSchema = makeSchemaWithRequired(
      List("path"),
      "command" -> propWithDefault("string", "Operation to perform: 'read' (default), 'write', 'exists', 'attributes', 'list', 'search'.", Json.fromString("read")),
      "path" -> prop("string", "Path to the file or directory. Relative paths are resolved against the activity working directory."),
      "encoding" -> propWithDefault("string", "Character encoding (default UTF-8)", Json.fromString("UTF-8")),
      "maxBytes" -> propWithDefault("integer", "Maximum bytes to read (default 1048576 = 1 MB)", Json.fromInt(1048576)),
      "offset" -> propWithDefault("integer", "Byte offset to start reading from (default 0)", Json.fromInt(0)),
      "content" -> prop("string", "Content to write (used with command: 'write')."),
      "createDirs" -> prop("boolean", "Whether to create parent directories when writing (default: false)."),
      "append" -> prop("boolean", "Whether to append to file instead of overwriting (default: false, used with command: 'write')."),
      "recursive" -> prop("boolean", "Whether to recurse into subdirectories (used with command: 'list' or 'search', default: false)."),
      "pattern" -> prop("string", "Glob pattern to match file names against, e.g. '*.txt', '**/*.json' (used with command: 'search')."),
      "maxResults" -> propWithDefault("integer", "Maximum number of results to return (used with command: 'list' or 'search', default: 1000).", Json.fromInt(1000))
    ),
    outputSchema = Json.obj(
      "type" -> Json.fromString("object"),
      "properties" -> Json.obj(
        "path" -> prop("string", "The resolved file path"),
        "content" -> prop("string", "File contents as text (read command)"),
        "sizeBytes" -> prop("integer", "Total file size in bytes"),
        "readBytes" -> prop("integer", "Number of bytes actually read"),
        "encoding" -> prop("string", "Character encoding used"),
        "truncated" -> prop("boolean", "Whether content was truncated due to maxBytes limit"),
        "mimeType" -> prop("string", "Detected MIME type of the file"),
        "entries" -> prop("string", "Directory listing or search results (list/search commands)")
      )
    ),
    sideEffects = List("filesystem"),
    defaultTimeoutMs = 30000L,
    maxTimeoutMs = 120000L,
    keywords = List(
      "file",
      "read",
      "write",
      "exists",
      "attributes",
      "list",
      "directory",
      "ls",
      "search",
      "find",
      "glob",
      "filesystem",
      "local",
      "content",
      "text",
      "cat",
      "load",
      "assist"
    )
  )

  /**
   * Taken from metadata so the instrument's name and its declared metadata name cannot differ.
   */
  val name = metadata.name

  val origin = InstrumentOrigin.Internal

  /**
   * The risk level is computed from the declared side effects and category rather than set
   * directly, so editing sideEffects or category changes it.
   */
  val riskLevel =
    RiskLevel.fromSideEffects(metadata.sideEffects, metadata.category)

  /** Known HTTP URL prefixes that should not be passed as filesystem paths. */
  private val HttpUrlPrefixes = Set("http://", "https://")

  /**
   * Wraps the synchronous execute in a Future so blocking file I/O runs on the caller's
   * ExecutionContext. Any exception that execute does not turn into an error result fails the
   * returned Future instead.
   */
  def invoke(
    json: Json,
    context: InvocationContext
  )(using ec: ExecutionContext): Future[InstrumentResult] =
    Future(execute(json, context))

  private def execute(
    json: Json,
    context: InvocationContext
  ): InstrumentResult =
    // A missing or non-string command falls back to "read". A missing path becomes the empty
    // string, which the check below rejects before any filesystem access.
    val command = json.hcursor.get[String]("command").getOrElse("read")
    val pathText = json.hcursor.get[String]("path").getOrElse("")

    if pathText.isEmpty then
      return error("MISSING_PATH", "Parameter 'path' is required")

    if HttpUrlPrefixes.exists(prefix => pathText.regionMatches(true, 0, prefix, 0, prefix.length)) then
      return error(
        "URL_NOT_FILESYSTEM_PATH",
        s"'$pathText' is an HTTP URL, not a filesystem path. " +
          "file_assist operates on local files only. Use 'web_assist' instrument to fetch URLs."
      )

    command match
      case "read" => readFile(pathText, json, context)
      case "write" => writeFile(pathText, json, context)
      // This branch has no try, so an exception from resolvePath reaches invoke's Future. A path
      // that exists but is neither a directory nor a regular file gives an empty kind, producing
      // "Path exists: true ()".
      case "exists" =>
        val path = context.resolvePath(pathText)
        val exists = Files.exists(path)
        val isDirectory = exists && Files.isDirectory(path)
        val isRegularFile = exists && Files.isRegularFile(path)
        val kind =
          if isDirectory then "directory"
          else if isRegularFile then "regular file"
          else ""
        val text = if exists then s"Path exists: true ($kind)" else s"Path exists: false"
        InstrumentResult.stdio(text)
      case "attributes" => getAttributes(pathText, context)
      case "list" => listDirectory(pathText, json, context)
      case "search" => searchFiles(pathText, json, context)
      // Command matching is case-sensitive, so "Read" ends up here.
      case other =>
        error(
          "UNKNOWN_COMMAND",
          s"Unknown command: $other. Supported: read, write, exists, attributes, list, search."
        )

  private def readFile(
    pathText: String,
    json: Json,
    context: InvocationContext
  ): InstrumentResult =
    val encoding = json.hcursor.get[String]("encoding").getOrElse("UTF-8")
    val maxBytes = json.hcursor.get[Int]("maxBytes").getOrElse(1048576)
    val offset = json.hcursor.get[Int]("offset").getOrElse(0)

    try
      val path = context.resolvePath(pathText)

      // The checks run in order: existence, then directory, then readability. Each returns its own
      // code before any stream is opened, so the finally below only runs once a stream exists.
      if !Files.exists(path) then
        return error("NOT_FOUND", s"File not found: $path")

      if Files.isDirectory(path) then
        return error("IS_DIRECTORY", s"Path is a directory, not a file: $path")

      if !Files.isReadable(path) then
        return error("NOT_READABLE", s"File is not readable: $path")

      val size = Files.size(path)
      val stream = Files.newInputStream(path)
      try
        if offset > 0 then stream.skip(offset)
        // The min is taken in Long because size is Long, then clamped at zero. Example: size 100,
        // offset 30, maxBytes 50 gives min(50, 70) = 50. With offset 120 the result is min(50,
        // -20) = -20, clamped to 0, so an empty buffer is read.
        val toRead = math.max(math.min(maxBytes, size - offset).toInt, 0)
        val buffer = new Array[Byte](toRead)
        var totalRead = 0
        // A single read may return fewer bytes than asked for, so reading continues into the
        // buffer at totalRead until toRead is filled or read returns 0 or -1. With toRead 0 the
        // first read returns 0 and the loop body never runs.
        var r = stream.read(buffer, 0, toRead)
        while r > 0 && totalRead < toRead do
          totalRead += r
          r = stream.read(buffer, totalRead, toRead - totalRead)

        // An unknown charset name makes this constructor throw UnsupportedEncodingException, which
        // the catch below maps to INVALID_ENCODING.
        val content = String(buffer, 0, totalRead, encoding)
        // Example: size 100, offset 30, 50 bytes read gives 80 < 100, so truncated is true.
        // Reading the last 70 bytes gives 100, so truncated is false.
        val truncated = offset.toLong + totalRead < size

        val result = InstrumentResult.stdio(content)
        // The counters are deep-merged into whatever data stdio built, and the keys given here
        // take precedence over keys of the same name.
        result.copy(
          data = result.data.map(_.deepMerge(Json.obj(
            "sizeBytes" -> Json.fromLong(size),
            "readBytes" -> Json.fromInt(totalRead),
            "truncated" -> Json.fromBoolean(truncated)
          )))
        )
      finally
        // Closing in finally releases the file handle even when decoding throws.
        stream.close()
    catch
      // Encoding, path and security failures get specific codes. Any other exception becomes
      // READ_ERROR carrying its message.
      case _: UnsupportedCharsetException | _: UnsupportedEncodingException =>
        error("INVALID_ENCODING", s"Unsupported encoding: $encoding")
      case e: InvalidPathException =>
        error("INVALID_PATH", s"Invalid file path: ${e.getMessage}")
      case e: SecurityException =>
        error("ACCESS_DENIED", s"Access denied: ${e.getMessage}")
      case e: Exception =>
        error("READ_ERROR", e.getMessage)

  private def writeFile(
    pathText: String,
    json: Json,
    context: InvocationContext
  ): InstrumentResult =
    // content must be a JSON string. If it is absent or not a string, the handler returns early,
    // before any path is resolved or file touched.
    val content = json.hcursor.get[String]("content") match
      case Right(c) => c
      case Left(_) =>
        return error("MISSING_CONTENT", "Parameter 'content' is required for command 'write'")

    val createDirs = json.hcursor.get[Boolean]("createDirs").getOrElse(false)
    val append = json.hcursor.get[Boolean]("append").getOrElse(false)

    try
      val path = context.resolvePath(pathText)

      // createDirectories does nothing for directories that already exist, so repeated writes with
      // createDirs are harmless.
      if createDirs then
        Files.createDirectories(path.getParent)

      // Bytes are always encoded as UTF-8; the encoding parameter is not consulted when writing.
      val bytes = content.getBytes(StandardCharsets.UTF_8)
      // CREATE with APPEND adds to the end, creating the file if absent. CREATE with
      // TRUNCATE_EXISTING empties an existing file first, so shorter new content leaves no old
      // bytes behind.
      if append then
        Files.write(path, bytes, StandardOpenOption.CREATE, StandardOpenOption.APPEND)
      else
        Files.write(path, bytes, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)

      // The count is in UTF-8 bytes, not characters; for example, "é" reports 2 bytes.
      InstrumentResult.stdio(s"Wrote ${bytes.length} bytes to $path")
    catch
      case e: SecurityException =>
        error("ACCESS_DENIED", s"Access denied: ${e.getMessage}")
      case e: Exception =>
        error("WRITE_ERROR", e.getMessage)

  private def getAttributes(
    pathText: String,
    context: InvocationContext
  ): InstrumentResult =
    // Resolution happens before the try, so an exception here propagates to invoke's Future rather
    // than becoming ATTRIBUTE_ERROR.
    val path = context.resolvePath(pathText)

    if !Files.exists(path) then
      return error("NOT_FOUND", s"Path not found: $path")

    try
      // All basic attributes come from a single readAttributes call, which follows symbolic links
      // by default, so a link reports its target's size and type.
      val attrs = Files.readAttributes(path, classOf[BasicFileAttributes])
      val size = attrs.size()
      // Instant.toString renders the modification time as ISO-8601 in UTC.
      val modified = Instant.ofEpochMilli(attrs.lastModifiedTime().toMillis).toString
      val isDir = attrs.isDirectory
      val isFile = attrs.isRegularFile
      val readable = Files.isReadable(path)
      val writable = Files.isWritable(path)

      // A regular file is tested first; anything that is neither a file nor a directory reports as
      // "other".
      val kind = if isFile then "regular file" else if isDir then "directory" else "other"

      val text =
        s"""Path: $path
             |Size: $size bytes
             |Last modified: $modified
             |Type: $kind
             |Readable: $readable
             |Writable: $writable""".stripMargin

      InstrumentResult.stdio(text)
    catch
      case e: Exception =>
        error("ATTRIBUTE_ERROR", e.getMessage)

  private def listDirectory(
    pathText: String,
    json: Json,
    context: InvocationContext
  ): InstrumentResult =
    // Listing defaults to one level and at most 1000 entries.
    val recursive = json.hcursor.get[Boolean]("recursive").getOrElse(false)
    val maxResults = json.hcursor.get[Int]("maxResults").getOrElse(1000)

    try
      val path = context.resolvePath(pathText)

      if !Files.exists(path) then
        return error("NOT_FOUND", s"Directory not found: $path")

      if !Files.isDirectory(path) then
        return error("NOT_DIRECTORY", s"Path is a file, not a directory: $path. Use 'read' to read files.")

      if !Files.isReadable(path) then
        return error("NOT_READABLE", s"Directory is not readable: $path")

      // Files.walk yields the root first, and the root is filtered out before limit so it does not
      // use a result slot. Both streams are collected into a list inside Using.resource, because
      // the stream is closed once the block ends.
      val entries =
        if recursive then
          scala.util.Using.resource(Files.walk(path)) { s =>
            s.filter(p => p != path) // exclude the root itself
              .limit(maxResults).collect(java.util.stream.Collectors.toList())
          }.asScala.toList
        else
          scala.util.Using.resource(Files.list(path)) { s =>
            s.limit(maxResults).collect(java.util.stream.Collectors.toList())
          }.asScala.toList

      val sb = new StringBuilder
      sb.append(s"Directory: $path\n")
      sb.append(s"Total entries shown: ${entries.size}\n")
      for entry <- entries do
        // Names are shown relative to the listed directory, for example "sub/a.txt" in a recursive
        // listing.
        val relative = path.relativize(entry).toString
        val isDir = Files.isDirectory(entry)
        // Directories show "-" for size. Files.size is called per entry, so an entry removed after
        // listing raises an exception that becomes LIST_ERROR.
        val size = if isDir then "-" else Files.size(entry).toString
        val kind = if isDir then "[DIR]" else "     "
        sb.append(s"$kind $size $relative\n")

      InstrumentResult.stdio(sb.toString)
    catch
      case e: InvalidPathException =>
        error("INVALID_PATH", s"Invalid file path: ${e.getMessage}")
      case e: SecurityException =>
        error("ACCESS_DENIED", s"Access denied: ${e.getMessage}")
      case e: Exception =>
        error("LIST_ERROR", e.getMessage)

  private def searchFiles(
    pathText: String,
    json: Json,
    context: InvocationContext
  ): InstrumentResult =
    // Unlike list, search defaults to recursive, and the pattern defaults to "*".
    val pattern = json.hcursor.get[String]("pattern").getOrElse("*")
    val recursive = json.hcursor.get[Boolean]("recursive").getOrElse(true)
    val maxResults = json.hcursor.get[Int]("maxResults").getOrElse(1000)

    try
      val path = context.resolvePath(pathText)

      if !Files.exists(path) then
        return error("NOT_FOUND", s"Search directory not found: $path")

      if !Files.isDirectory(path) then
        return error("NOT_DIRECTORY", s"Path is a file, not a directory: $path. 'search' operates on directories.")

      // The matcher comes from the directory's own filesystem. Malformed glob syntax throws
      // PatternSyntaxException, which becomes INVALID_PATTERN.
      val matcher = path.getFileSystem.getPathMatcher(s"glob:$pattern")
      // Depth 1 limits the walk to the directory's direct children, since depth 0 is the directory
      // itself.
      val maxDepth = if recursive then Integer.MAX_VALUE else 1

      val results = scala.collection.mutable.ListBuffer[Path]()
      val stream = Files.walk(path, maxDepth)
      try
        stream.forEach { p =>
          // A pattern matches the path below the search directory or, as "*.txt" at any depth, the name.
          if results.size < maxResults && p != path && (matcher.matches(path.relativize(p)) || matcher.matches(p.getFileName)) then
            results += p
        }
      finally
        stream.close()

      val sb = new StringBuilder
      // The header records the pattern, directory and depth mode, so the output makes clear which
      // search produced the matches.
      sb.append(s"Search: pattern='$pattern' in $path (${if recursive then "recursive" else "non-recursive"})\n")
      sb.append(s"Matches: ${results.size}\n")
      for entry <- results do
        val relative = path.relativize(entry).toString
        val isDir = Files.isDirectory(entry)
        val kind = if isDir then "[DIR]" else "     "
        sb.append(s"$kind $relative\n")

      InstrumentResult.stdio(sb.toString)
    catch
      case e: InvalidPathException =>
        error("INVALID_PATH", s"Invalid file path: ${e.getMessage}")
      case e: java.util.regex.PatternSyntaxException =>
        error("INVALID_PATTERN", s"Invalid glob pattern '$pattern': ${e.getMessage}")
      case e: SecurityException =>
        error("ACCESS_DENIED", s"Access denied: ${e.getMessage}")
      case e: Exception =>
        error("SEARCH_ERROR", e.getMessage)

  /**
   * Always reports Healthy without touching the filesystem.
   */
  def healthCheck()(using ec: ExecutionContext): Future[InstrumentHealth] =
    Future.successful(InstrumentHealth.Healthy)
