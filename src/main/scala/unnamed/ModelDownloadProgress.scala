package unnamed

/**
 * Each Option field may be absent independently of status.
 */
case class ModelDownloadProgress(
    modelName:       String,
    status:          String,
    percentComplete: Option[Int],
    completedBytes:  Option[Long],
    totalBytes:      Option[Long],
    error:           Option[Boolean]
)
