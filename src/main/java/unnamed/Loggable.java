package unnamed;

import com.typesafe.scalalogging.LazyLogging;

/**
 * LazyLogging class interface for Java
 *
 */
public interface Loggable extends LazyLogging {

}
