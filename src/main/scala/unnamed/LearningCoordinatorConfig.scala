package unnamed

import java.nio.file.Path

/** Configuration for LearningCoordinator */
case class LearningCoordinatorConfig(
  maxQueueSize: Int,
  submitTimeoutMs: Long,
  minActionsForExtraction: Int,
  modelId: String,
  dataDir: Option[Path],
  maxInlineDocContentBytes: Int,
  similarityThreshold: Float,
  conversationStore: Option[ConversationStore]
)
