/*
 * Unchecked exception that carries only a message and no cause.
 */
package unnamed

final class ProviderException(message: String) extends RuntimeException(message)
