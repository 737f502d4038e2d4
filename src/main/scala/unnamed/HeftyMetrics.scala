package unnamed

import io.opentelemetry.api.GlobalOpenTelemetry
import io.opentelemetry.api.common.Attributes
import io.opentelemetry.api.metrics.{LongCounter, LongHistogram}

/**
 * Central definition of all Hefty metrics using OpenTelemetry.
 * 
 * This object provides pre-configured metric instruments for:
 * - Activity processing (counts, duration, errors)
 * - LLM calls (counts, duration, errors)
 * - Embedding generation (counts, duration, errors)
 * - Instrument invocations (counts, duration, errors)
 * 
 * Helper methods build the attributes used for filtering and aggregation.
 */
object HeftyMetrics:

  /**
   * Instruments bind to whichever global OpenTelemetry is registered when this object is first
   * accessed, so the SDK must be installed before any metric here is touched.
   */
  private val meter = GlobalOpenTelemetry.getMeter("hefty.core")

  // Activity metrics
  val activityCount: LongCounter = meter
    .counterBuilder("hefty.activity.count")
    .setDescription("Total number of activities processed")
    .setUnit("{activities}")
    .build()

  /**
   * Records whole milliseconds only, so elapsed nanoseconds must be divided by 1,000,000 first;
   * 1,500,000 ns records as 1.
   */
  val activityDuration: LongHistogram = meter
    .histogramBuilder("hefty.activity.duration")
    .ofLongs()
    .setDescription("Activity processing duration in milliseconds")
    .setUnit("ms")
    .build()

  /**
   * Kept separate from activityCount, so an error rate is errors divided by count over the same
   * attributes.
   */
  val activityErrors: LongCounter = meter
    .counterBuilder("hefty.activity.errors")
    .setDescription("Total number of activity processing errors")
    .setUnit("{errors}")
    .build()

  // LLM metrics
  val llmCallCount: LongCounter = meter
    .counterBuilder("hefty.llm.call.count")
    .setDescription("Total LLM calls made")
    .setUnit("{calls}")
    .build()

  val llmCallDuration: LongHistogram = meter
    .histogramBuilder("hefty.llm.call.duration")
    .ofLongs()
    .setDescription("LLM call latency in milliseconds")
    .setUnit("ms")
    .build()

  val llmCallErrors: LongCounter = meter
    .counterBuilder("hefty.llm.call.errors")
    .setDescription("Total LLM call failures")
    .setUnit("{errors}")
    .build()

  // Embedding metrics
  val embeddingCount: LongCounter = meter
    .counterBuilder("hefty.embedding.count")
    .setDescription("Total embedding generation calls")
    .setUnit("{calls}")
    .build()

  val embeddingDuration: LongHistogram = meter
    .histogramBuilder("hefty.embedding.duration")
    .ofLongs()
    .setDescription("Embedding generation latency in milliseconds")
    .setUnit("ms")
    .build()

  val embeddingErrors: LongCounter = meter
    .counterBuilder("hefty.embedding.errors")
    .setDescription("Total embedding generation failures")
    .setUnit("{errors}")
    .build()

  // Instrument metrics
  val instrumentCount: LongCounter = meter
    .counterBuilder("hefty.instrument.count")
    .setDescription("Total instrument invocations")
    .setUnit("{invocations}")
    .build()

  val instrumentDuration: LongHistogram = meter
    .histogramBuilder("hefty.instrument.duration")
    .ofLongs()
    .setDescription("Instrument invocation duration in milliseconds")
    .setUnit("ms")
    .build()

  val instrumentErrors: LongCounter = meter
    .counterBuilder("hefty.instrument.errors")
    .setDescription("Total instrument invocation errors")
    .setUnit("{errors}")
    .build()

  /** Helper to create standard activity attributes */
  def activityAttributes(conversationId: String, status: String): Attributes =
    // Every distinct conversation id yields its own attribute set, so the number of series grows
    // with the number of conversations.
    Attributes.builder()
      .put("hefty.conversation.id", conversationId)
      .put("hefty.activity.status", status)
      .build()

  /** Helper to create LLM call attributes */
  def llmCallAttributes(model: String, callType: String): Attributes =
    // Renaming a key starts new series that do not aggregate with data recorded under the old key.
    Attributes.builder()
      .put("hefty.llm.model", model)
      .put("hefty.llm.call_type", callType)
      .build()

  /** Helper to create embedding attributes */
  def embeddingAttributes(model: String): Attributes =
    Attributes.builder()
      .put("hefty.embedding.model", model)
      .build()

  /** Helper to create instrument attributes */
  def instrumentAttributes(name: String): Attributes =
    Attributes.builder()
      .put("hefty.instrument.name", name)
      .build()
