package unnamed

import scala.reflect.Enum

/**
 * Sealed, so every subclass must be declared in this file.
 */
sealed abstract class HttpMethod2 extends Enum
