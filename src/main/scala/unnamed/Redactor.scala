package unnamed

import io.circe.Json

/**
 * Shared redaction utilities for safe logging and audit records.
 *
 * For user-authored JSON documents use [[jsonKeys]], which emits only the
 * top-level field names.
 */
private[unnamed] object Redactor:

  /**
   * Mask an e-mail local part: keep the first character, replace the rest
   * with `***`. Return `***` if the input does not look like an e-mail.
   */
  def maskEmail(s: String): String =
    // A leading '@' (index 0) is treated as not an e-mail. Only the first '@' splits, so "a@b@c"
    // gives "a***@b@c".
    s.indexOf('@') match
      case i if i > 0 => s"${s.charAt(0)}***@${s.substring(i + 1)}"
      case _          => "***"

  /**
   * Mask a handle: keep its first character, prefixed with `@`, and replace
   * the rest. Return `***` if the input is too short to mask meaningfully.
   */
  def maskHandle(s: String): String =
    // For example, "alice" gives "@a***". A one-character handle would be fully revealed, so it
    // gets "***".
    if s.length <= 1 then "***"
    else s"@${s.take(1)}***"

  /**
   * Extract top-level object keys from a JSON value, comma-separated.
   * Returns `non-object` for non-object values. Never emits values,
   * only keys — suitable for audit payloads and log messages.
   */
  def jsonKeys(json: Json): String =
    // Keys are joined without spaces; an empty object yields an empty string.
    json.asObject.fold("non-object")(_.keys.mkString(","))
