/*
 * Maps each conversation to a directory under base/conversations named from a sanitized title, an
 * underscore and the id, and creates, deletes and renames those directories. conversationPath
 * builds and checks that name, and each public operation wraps it in Try so a rejected id returns
 * Failure instead of throwing. Rename locates the existing directory by its id suffix alone,
 * because the title part may change.
 */
package unnamed

import com.typesafe.scalalogging.LazyLogging

import java.io.IOException
import java.nio.file.{Files, Path}
import scala.jdk.CollectionConverters.*
import scala.util.control.NonFatal
import scala.util.{Failure, Success, Try}

/**
 * Manages conversation directory creation, deletion, and renaming
 */
object ConversationDirectories extends LazyLogging {

  /**
   * Sanitizes a name for use in directory names, keeping at most 18 characters
   */
  private def sanitizeName(s: String): String =
    // Every character except ASCII letters, digits, hyphen and dot becomes an underscore before
    // truncation, e.g. "My chat: v2.0!" gives "My_chat__v2.0_".
    s.replaceAll("[^a-zA-Z0-9\\-\\.]", "_").take(18)

  def conversationPath(base: Path, title: String, id: String): Path = {
    val convDir = base.resolve("conversations")
    val path = convDir.resolve(s"${sanitizeName(title)}_$id")
    // The id is not sanitized. A separator in it nests the path deeper, so its parent differs
    // and it is rejected.
    if (path.normalize().getParent != convDir.normalize())
      throw new IllegalArgumentException(s"Invalid conversation directory name: $id")
    path
  }

  /**
   * Returns the first directory whose name ends in "_" plus the id; Files.list gives no order, so
   * with several matches any one may come back. A missing folder or an IOException yields None.
   */
  def findConversationDir(base: Path, id: String): Option[Path] = {
    val convDir = base.resolve("conversations")
    if (!Files.isDirectory(convDir)) return None
    val suffix = s"_$id"
    try {
      // The stream holds an open directory handle, so finally closes it even though find returns
      // early.
      val stream = Files.list(convDir)
      try
        return stream.iterator().asScala
          .find(p => Files.isDirectory(p) && p.getFileName.toString.endsWith(suffix))
      finally
        stream.close()
    } catch {
      case _: IOException => None
    }
  }

  def createDirectory(base: Path, title: String, id: String): Try[Path] = {
    // The non-local return exits the whole method with the Failure from a rejected id.
    val path = Try(conversationPath(base, title, id)) match {
      case Success(p) => p
      case Failure(e) => return Failure(e)
    }
    Try {
      // Succeeds when the directory already exists and also creates the conversations folder if it
      // is missing.
      Files.createDirectories(path)
    } match {
      case Success(_) =>
        logger.debug(s"Created conversation directory: $path")
        Success(path)
      case f @ Failure(_) => f
    }
  }

  def deleteConversation(base: Path, title: String, id: String): Try[Unit] = {
    val path = Try(conversationPath(base, title, id)) match {
      case Success(p) => p
      case Failure(e) => return Failure(e)
    }
    // The path is rebuilt from the title given here, so a different title than at creation names
    // another directory; a missing one counts as already deleted.
    if (!Files.exists(path)) return Success(())

    Try {
      deleteRecursively(path)
    } match {
      case Success(_) =>
        logger.debug(s"Deleted conversation directory: $path")
        Success(())
      case f @ Failure(_) =>
        // The directory may be gone even though some deletions failed
        if (!Files.exists(path)) {
          logger.debug(s"Deleted conversation directory (with partial failures): $path")
          Success(())
        } else {
          f
        }
    }
  }

  def renameConversation(base: Path, id: String, newTitle: String): Try[Path] = {
    findConversationDir(base, id) match {
      case None =>
        Failure(new Exception(s"Conversation directory not found for ID: $id"))
      case Some(oldPath) =>
        val newPath = Try(conversationPath(base, newTitle, id)) match {
          case Success(p) => p
          case Failure(e) => return Failure(e)
        }
        // Sanitizing can map different titles to one name, e.g. "a b" and "a?b" both give "a_b",
        // so no move is needed.
        if (oldPath == newPath) {
          logger.debug(s"Rename skipped: source and target paths are identical: $oldPath")
          return Success(oldPath)
        }
        Try {
          // Without options, move fails if newPath already exists, leaving oldPath in place.
          Files.move(oldPath, newPath)
        } match {
          case Success(_) =>
            logger.debug(s"Renamed conversation directory: $oldPath -> $newPath")
            Success(newPath)
          case f @ Failure(e) =>
            logger.warn(s"Failed to rename conversation directory: ${e.getMessage}")
            f
        }
    }
  }

  /**
   * Deletes a path and its contents; failures on children are logged and skipped
   */
  private def deleteRecursively(path: Path): Unit = {
    // Children go first because deleteIfExists throws on a non-empty directory; a child that fails
    // to delete stays behind and makes this directory's delete throw.
    if (Files.isDirectory(path)) then {
      val children = Files.list(path)
      try
        children.iterator().asScala.foreach { child =>
          try deleteRecursively(child)
          catch {
            case NonFatal(e) =>
              logger.debug(s"Failed to delete $child: ${e.getMessage}")
          }
        }
      finally
        children.close()
    }
    // deleteIfExists returns quietly when the path is already gone.
    Files.deleteIfExists(path)
    ()
  }
}
