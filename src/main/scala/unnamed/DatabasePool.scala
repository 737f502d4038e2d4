package unnamed

import com.typesafe.scalalogging.LazyLogging
import com.zaxxer.hikari.{HikariConfig, HikariDataSource}
import java.nio.file.Path
import java.sql.Connection
import scala.util.Using

/// Manages a HikariCP connection pool for SQLite
class DatabasePool(
  dbPath: Path,
  poolName: String,
  maxPoolSize: Int,
  enableLoadExtension: Boolean = false
) extends LazyLogging
  with AutoCloseable:

  val ds: HikariDataSource =
    val config = HikariConfig()

    // SQLite JDBC URL with optional URI parameters
    val options = List(
      Some("journal_mode=WAL"),
      Some("busy_timeout=5000"),
      // Enable extension loading only when requested
      if enableLoadExtension then Some("enable_load_extension=true") else None
    ).flatten.mkString("&")
    // Options are joined with '&', for example "journal_mode=WAL&busy_timeout=5000".
    config.setJdbcUrl(s"jdbc:sqlite:${dbPath.toAbsolutePath}?$options")
    config.setPoolName(poolName)
    config.setMaximumPoolSize(maxPoolSize)

    // SQLite busy_timeout and foreign keys enforcement
    config.setConnectionInitSql("PRAGMA busy_timeout = 5000; PRAGMA foreign_keys = ON")

    // Keeps at least one SQLite connection open while the pool is alive.
    config.setMinimumIdle(1)

    // Connection lifetime management
    config.setIdleTimeout(300000) // 5 minutes
    config.setMaxLifetime(600000) // 10 minutes

    config.setConnectionTestQuery("SELECT 1") // Lightweight validation query

    HikariDataSource(config)

  /// Execute a function with a connection from the pool
  def withConnection[T](f: Connection => T): T =
    // The connection is closed, which returns it to the pool, even if f throws. Do not let it
    // escape f.
    Using.resource(ds.getConnection())(f)

  /// Close the connection pool
  def close(): Unit =
    // Repeated close calls are no-ops.
    if !ds.isClosed then
      logger.debug("Closing database pool: {}", poolName)
      ds.close()
