package unnamed

import com.typesafe.scalalogging.LazyLogging
import java.nio.file.{Files, Path}

/**
  * Utility for detecting if the application is running in a container environment.
  *
  * This class provides a reusable method for container detection that can be used
  * across the application. The detection logic checks for:
  * - Docker environment (/.dockerenv file or /proc/1/cgroup)
  * - Kubernetes environment (environment variables)
  */
object ContainerDetector extends LazyLogging {

  /** Detects if the application is running in a container environment.
    *
    * This is computed once and cached for subsequent calls.
    * Thread-safe via lazy val initialization.
    */
  lazy val cached: Boolean = {
    val detected = {
      try
        // The filesystem check runs first, so the environment variables are read only when neither
        // file shows a container.
        if (filesystemCheckFn() || envCheckFn()) {
          true
        } else {
          false
        }
      catch {
        // Only SecurityException is mapped to "not a container".
        case e: SecurityException =>
          logger.debug(s"SecurityException during container detection: ${e.getMessage}")
          false
      }
    }
    // Logged once, because this body runs only when the lazy val is first initialized.
    if (detected) {
      logger.info("Container environment detected: true")
    } else {
      logger.info("Container environment not detected: false")
    }
    detected
  }

  /** Hook function which checks the container by the file system. */
  private val filesystemCheckFn: () => Boolean = () => {
    Files.exists(Path.of("/.dockerenv")) || {
      val path = Path.of("/proc/1/cgroup")
      Files.exists(path) && {
        // Any substring match counts, so "docker" anywhere in the file is enough.
        val content = Files.readString(path)
        content.contains("docker") || content.contains("kubepods")
      }
    }
  }

  /** Hook function which checks the container by the environment variable. */
  private val envCheckFn: () => Boolean = () => {
    // A variable that is set but empty counts as absent.
    sys.env.get("KUBERNETES_SERVICE_HOST").exists(_.nonEmpty) ||
      sys.env.get("KUBERNETES_PORT").exists(_.nonEmpty)
  }

}
