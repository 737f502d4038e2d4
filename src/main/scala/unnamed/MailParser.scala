/*
 * Reads jakarta.mail messages for their identifiers, reference chains, sender, readable body text
 * and attachments. Body text comes from the first inline text/plain part, or else from the first
 * inline HTML part turned into text by htmlAsText. Attachments are copied into a directory under
 * fresh ULID names, keeping the original extension only when fileExtension finds one made of
 * letters, digits, underscores or hyphens. A failure while reading content gives an empty result,
 * but write errors from the file calls are not caught.
 */
package unnamed

import com.github.f4b6a3.ulid.UlidCreator
import com.typesafe.scalalogging.LazyLogging
import jakarta.mail.internet.{InternetAddress, MimeMultipart}
import jakarta.mail.Message

import java.nio.file.{Files, Path, StandardCopyOption}
import scala.util.{Success, Try, Using}

/**
 * Helpers operating on [[Message]] instances and Maps of settings.
 */
object MailParser extends LazyLogging {

  /**
   * A missing or non-numeric value falls back to defaultMs, and the result is raised to at least
   * minMs, so "50" with minMs 1000 gives 1000.
   */
  def pollingIntervalMs(config: Map[String, String], defaultMs: Long, minMs: Long): Long =
    Math.max(config.getOrElse("polling-interval-ms", defaultMs.toString).toLongOption.getOrElse(defaultMs), minMs)

  def messageId(message: Message): Option[String] =
    Option(message.getHeader("Message-ID"))
      .flatMap(_.headOption)
      .map(_.trim)
      .filter(_.nonEmpty)

  def getReferences(message: Message): List[String] =
    Option(message.getHeader("References"))
      .flatMap(_.headOption)
      .map(_.trim.split("\\s+").toList.filter(_.nonEmpty))
      .getOrElse(List.empty)

  /**
   * "<abc@x>" becomes "abc@x"; without a Message-ID the key is, for example, "INBOX@12345", and it
   * uses the current time when there is no received date, so it can differ between calls.
   */
  def getMessageKey(message: Message, folder: String): String = messageId(message) match {
    case Some(s) => s.stripPrefix("<").stripSuffix(">")
    case None =>
      val millis = Option(message.getReceivedDate).map(_.getTime).getOrElse(System.currentTimeMillis())
      s"$folder@$millis"
  }

  def extractTextBody(message: Message): String =
    Try(message.getContent) match {
      case Success(s: String) => s
      case Success(multipart: MimeMultipart) =>
        var textPart = Option.empty[String]
        var htmlPart = Option.empty[String]
        for (i <- 0 until multipart.getCount) {
          val bodyPart = multipart.getBodyPart(i)
          val disposition = Option(bodyPart.getDisposition)
          // Only parts without a disposition or with an inline one.
          if (disposition.forall(_.equalsIgnoreCase("inline"))) {
            if (bodyPart.isMimeType("text/plain") && textPart.isEmpty) {
              // If the cast fails, textPart stays empty and a later text/plain part can still fill
              // it.
              textPart = Try(bodyPart.getContent.asInstanceOf[String]).toOption
            } else if (bodyPart.isMimeType("text/html") && htmlPart.isEmpty) {
              htmlPart = Try(bodyPart.getContent.asInstanceOf[String]).toOption
            }
          }
        }
        // Plain text wins over HTML, whatever their order in the message.
        textPart.orElse(htmlAsText(htmlPart)).getOrElse("")
      // Nested multiparts are not searched, so their text is lost.
      case _ => ""
    }

  def saveAttachments(message: Message, path: Path, maxSize: Long): List[Path] =
    Try(message.getContent) match {
      case Success(multipart: MimeMultipart) =>
        val builder = List.newBuilder[Path]
        for (i <- 0 until multipart.getCount) {
          val bodyPart = multipart.getBodyPart(i)
          val fileName = Option(bodyPart.getFileName)
          val isAttachment = "attachment".equalsIgnoreCase(bodyPart.getDisposition)
          // Named parts that are not text/plain or text/html count as attachments even without an
          // attachment disposition.
          val isOtherNamed = fileName.isDefined && !bodyPart.isMimeType("text/plain") && !bodyPart.isMimeType("text/html")
          if (isAttachment || isOtherNamed) {
            val size = bodyPart.getSize
            // getSize gives -1 when the size is unknown, so such parts are saved whatever maxSize
            // is.
            if (size >= 0 && size > maxSize) {
              logger.debug(s"Skipping attachment exceeding size limit ($size > $maxSize)")
            } else {
              val extension = fileName.flatMap(fileExtension).filter(_.matches("\\.[a-zA-Z0-9_-]+")).getOrElse("")
              val target = path.resolve(UlidCreator.getUlid.toString + extension)
              Files.createDirectories(path)
              Using.resource(bodyPart.getInputStream) { stream =>
                Files.copy(stream, target, StandardCopyOption.REPLACE_EXISTING)
              }
              builder += target
            }
          }
        }
        builder.result()
      case _ => List.empty
    }

  def getSenderAddress(message: Message): String =
    // Only the first From address is used.
    Option(message.getFrom) match {
      case Some(addresses) if addresses.nonEmpty =>
        addresses.head match {
          case internetAddress: InternetAddress => internetAddress.getAddress
          case other => other.toString
        }
      case _ => ""
    }

  private val HtmlTagPattern = "<[^>]+>".r

  private val MultipleSpacesPattern = " {2,}".r

  private def htmlAsText(html: Option[String]): Option[String] =
    html.map { html =>
      val stripped = HtmlTagPattern.replaceAllIn(html, "")
      val decoded = stripped
        .replace("&amp;", "&")
        .replace("&lt;", "<")
        .replace("&gt;", ">")
        .replace("&quot;", "\"")
        .replace("&#39;", "'")
        .replace("&nbsp;", " ")
      // Entities are decoded after the tags are stripped, so "&lt;b&gt;" stays as the text "<b>".
      // Only runs of spaces are collapsed, not tabs or newlines.
      MultipleSpacesPattern.replaceAllIn(decoded.trim, " ")
    }

  /**
   * "archive.tar.gz" gives ".gz"; a name ending in a dot gives ".", which the pattern in
   * saveAttachments rejects.
   */
  private def fileExtension(s: String): Option[String] =
    s.lastIndexOf('.') match {
      case -1 => None
      case n => Some(s.substring(n))
    }

}
