/*
 * Defines the typed message protocol for an actor that manages knowledge items such as skills,
 * antipatterns and entities. Each request carries its inputs and a replyTo ActorRef typed to its
 * answer, usually an Either with the error on the left. The KnowledgeResult messages also extend
 * KnowledgeMessage, so the outcome of asynchronous work can reach the same actor's mailbox with
 * the original replyTo, letting the actor answer the caller later. The file also holds plain data
 * for extracted items, the actor's configuration and a name resolver.
 */
package unnamed

import org.apache.pekko.actor.typed.ActorRef

object KnowledgeProtocol:
    /**
     * Sealed, so every message subtype lives in this file and matches over KnowledgeMessage can be
     * checked for exhaustiveness.
     */
    sealed trait KnowledgeMessage

    /**
     * The reply is a bare KnowledgeListResponse rather than an Either, so a list request has no
     * error channel in this protocol.
     */
    final case class ListKnowledge(
        knowledgeType: Option[KnowledgeType],
        status:        Option[String],
        category:      Option[String],
        limit:         Int,
        offset:        Int,
        replyTo:       ActorRef[KnowledgeListResponse],
    ) extends KnowledgeMessage

    final case class GetKnowledge(
        id:      String,
        replyTo: ActorRef[Either[KnowledgeError, KnowledgeGetResponse]],
    ) extends KnowledgeMessage

    /**
     * Unlike most requests, failures here come back as a Throwable rather than a KnowledgeError;
     * traceId, modelId and provider travel with the extracted data.
     */
    final case class SaveExtractedSkill(
        skill:        ExtractedSkillData,
        traceId:      String,
        modelId:      String,
        provider:     String,
        replyTo:      ActorRef[Either[Throwable, Skill]],
    ) extends KnowledgeMessage

    final case class SaveExtractedAntipattern(
        antipattern:  ExtractedAntipatternData,
        traceId:      String,
        modelId:      String,
        provider:     String,
        replyTo:      ActorRef[Either[Throwable, Antipattern]],
    ) extends KnowledgeMessage

    final case class GetStats(replyTo: ActorRef[KnowledgeStats]) extends KnowledgeMessage

    final case class DeleteKnowledge(
        ids:     List[String],
        replyTo: ActorRef[KnowledgeDeleteResponse],
    ) extends KnowledgeMessage

    /**
     * First step of a two-step consolidation; only this step takes the optional publicKey and
     * language.
     */
    final case class ConsolidateKnowledge(
        ids:       List[String],
        replyTo:   ActorRef[Either[KnowledgeError, KnowledgeConsolidateResponse]],
        publicKey: Option[String],
        language:  Option[String],
    ) extends KnowledgeMessage

    /**
     * Confirm step: it carries the ConsolidationProposal itself along with the ids, and answers
     * with a separate confirm response type.
     */
    final case class ConsolidateKnowledgeConfirm(
        ids:      List[String],
        proposal: ConsolidationProposal,
        replyTo:  ActorRef[Either[KnowledgeError, KnowledgeConsolidateConfirmResponse]],
    ) extends KnowledgeMessage

    final case class UpdateKnowledge(
        request: KnowledgeUpdateRequest,
        replyTo: ActorRef[Either[KnowledgeError, KnowledgeUpdateResponse]],
    ) extends KnowledgeMessage

    final case class RebuildEmbeddings(
        replyTo: ActorRef[Either[KnowledgeError, KnowledgeRebuildEmbeddingsResponse]]
    ) extends KnowledgeMessage

    final case class FindConsolidationCandidates(
        replyTo: ActorRef[Either[KnowledgeError, KnowledgeConsolidationSuggestionsResponse]]
    ) extends KnowledgeMessage

    final case class ImprovementAudit(
        replyTo: ActorRef[Either[KnowledgeError, AuditReport]]
    ) extends KnowledgeMessage

    final case class ImprovementEnrich(
        itemIds:   List[String],
        replyTo:   ActorRef[Either[KnowledgeError, EnrichResult]],
        publicKey: Option[String],
        language:  Option[String],
    ) extends KnowledgeMessage

    /**
     * Dedup works on DuplicateCluster values and answers with a DedupProposal, which
     * ImprovementDedupConfirm follows up with approvals only.
     */
    final case class ImprovementDedup(
        clusters:  List[DuplicateCluster],
        replyTo:   ActorRef[Either[KnowledgeError, DedupProposal]],
        publicKey: Option[String],
        language:  Option[String],
    ) extends KnowledgeMessage

    final case class ImprovementDedupConfirm(
        approvals: List[DedupApproval],
        replyTo:   ActorRef[Either[KnowledgeError, ImprovementConfirmResult]],
    ) extends KnowledgeMessage

    final case class ImprovementRefine(
        itemIds:   List[String],
        replyTo:   ActorRef[Either[KnowledgeError, RefineProposal]],
        publicKey: Option[String],
        language:  Option[String],
    ) extends KnowledgeMessage

    /**
     * Unlike the dedup confirm, this message carries the RefineProposal back alongside the
     * approvals.
     */
    final case class ImprovementRefineConfirm(
        approvals: List[RefineApproval],
        proposals: RefineProposal,
        replyTo:   ActorRef[Either[KnowledgeError, ImprovementConfirmResult]],
    ) extends KnowledgeMessage

    case class ExtractedSkillData(
        name:                 String,
        description:          String,
        category:             String,
        triggerConditions:    List[String],
        guidance:             String,
        requiredInstruments:  List[String],
    )

    case class ExtractedAntipatternData(
        name:         String,
        description:  String,
        category:     String,
        indicators:   List[String],
        consequence:  String,
        mitigation:   String,
        severity:     AntipatternSeverity,
    )

    final case class KnowledgeConfig(
        matchThreshold:      Float,
        maxMatchedItems:     Int,
        extractionTimeoutMs: Long,
        maxItems:            Int,
        autoValidateModels:  Boolean,
        improvementConfig:   unnamed.ImprovementConfig,
    )

    /**
     * Common view of a lookup hit; kind tells the caller which concrete wrapper to unpack.
     */
    sealed trait ResolvedItem:
        def kind: KnowledgeType

    object KnowledgeResolution:
        final case class ResolvedEntity(entity: KnowledgeEntity) extends ResolvedItem:
            def kind: KnowledgeType = KnowledgeType.Entity
            def asEntity: KnowledgeEntity = entity

        // Looks the name up as a skill first, then falls back to the other knowledge kinds
        def resolve(schema: KnowledgeSchema, name: String): Option[ResolvedItem] =
            // The first lookup that finds something wins. A name that matches both an antipattern
            // and an entity therefore resolves to the antipattern. For entities, findEntity is
            // tried before findEntityByName, and the result is None only when every lookup fails.
            schema.findSkill(name).map(KnowledgeManager.toSkillItem)
                .orElse(KnowledgeManager.findSkillByName(schema, name))
                .orElse(KnowledgeManager.findAntipatternByName(schema, name))
                .orElse(schema.findEntity(name).orElse(schema.findEntityByName(name)).map(ResolvedEntity(_)))

        final case class ResolvedSkill(skill: Skill) extends ResolvedItem:
            def kind: KnowledgeType = KnowledgeType.Skill
            def asSkill: Skill = skill

        final case class ResolvedAntipattern(antipattern: Antipattern) extends ResolvedItem:
            def kind: KnowledgeType = KnowledgeType.Antipattern
            def asAntipattern: Antipattern = antipattern

    /**
     * Sealed marker for results of asynchronous work that are sent back into the actor as
     * messages.
     */
    sealed trait KnowledgeResult extends KnowledgeMessage

    /**
     * Generic carrier for a piped outcome: Left holds a String message, while replyTo expects a
     * KnowledgeError, so the handler must convert one to the other before replying. operationName
     * labels which operation produced it.
     */
    final case class PipedResult[T](
        result:        Either[String, T],
        replyTo:       ActorRef[Either[KnowledgeError, T]],
        operationName: String,
    ) extends KnowledgeResult

    final case class ConsolidateLlmResult(
        result:  Either[String, LlmConsolidationResponse],
        replyTo: ActorRef[Either[KnowledgeError, KnowledgeConsolidateResponse]],
    ) extends KnowledgeResult

    /**
     * Carries the new item's id, its knowledge type as a String and the source ids, so the confirm
     * reply can be finished once the embedding arrives.
     */
    final case class ConsolidateEmbeddingResult(
        newId:         String,
        knowledgeType: String,
        embedding:     Either[String, Vector[Float]],
        ids:           List[String],
        replyTo:       ActorRef[Either[KnowledgeError, KnowledgeConsolidateConfirmResponse]],
    ) extends KnowledgeResult

    /**
     * Pairs the updated item's id with its embedding outcome so the pending update reply can be
     * completed.
     */
    final case class UpdateKnowledgeEmbeddingResult(
        id:        String,
        embedding: Either[String, Vector[Float]],
        replyTo:   ActorRef[Either[KnowledgeError, KnowledgeUpdateResponse]],
    ) extends KnowledgeResult

    /**
     * The rebuild response is already built on success; only a Left String needs turning into a
     * KnowledgeError.
     */
    final case class RebuildEmbeddingsResult(
        result:  Either[String, KnowledgeRebuildEmbeddingsResponse],
        replyTo: ActorRef[Either[KnowledgeError, KnowledgeRebuildEmbeddingsResponse]],
    ) extends KnowledgeResult
