/*
 * Three error cases, each carrying a plain string identifier or reason.
 */
package unnamed

enum KnowledgeError:
  case ItemNotFound(id: String)
  case ConfigurationError(reason: String)
  case OperationFailed(reason: String)
