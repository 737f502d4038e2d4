package unnamed

import io.circe.parser.parse

object OutputParser:

  /** Extract stdout from a JSON response or pass through raw text */
  def extractOutput(response: String): String =
    // Returns the raw response when it isn't JSON, lacks a string stdout, or stdout is empty.
    parse(response).toOption
      .flatMap(_.hcursor.get[String]("stdout").toOption.filter(_.nonEmpty))
      .getOrElse(response)

  /** Extract a brief summary of whichever stream has content */
  def summarize(response: String): Option[(String, String)] =
    parse(response).toOption.flatMap { json =>
      val cursor = json.hcursor
      // Whitespace-only streams count as empty, so they are never preferred or returned.
      val stderr = cursor.get[String]("stderr").toOption.filter(_.trim.nonEmpty)
      val stdout = cursor.get[String]("stdout").toOption.filter(_.trim.nonEmpty)
      // Prefer stderr when it has content
      stderr.orElse(stdout).map { content =>
        val label = if stderr.isDefined then "stderr" else "stdout"
        (s"$label: ${content.length} chars", content)
      }
    }
