package unnamed

import io.circe.derivation.Configuration

/**
 * The circe Configuration that the configured codecs of this package derive with: JSON keys are
 * the field names as written, and a missing field takes its case class default.
 */
given jsonConfiguration: Configuration = Configuration.default.withDefaults
