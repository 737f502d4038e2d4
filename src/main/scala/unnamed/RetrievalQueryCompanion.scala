package unnamed

/**
 * Defines no codecs, so RetrievalQuery gets none from this object.
 */
object RetrievalQueryCompanion
