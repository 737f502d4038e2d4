/*
 * Describes one group of duplicates: a primary item and its secondaries, a knowledge type, a
 * similarity score, a model's confidence and reason, and a merge preview. The companion is a
 * hand-written Mirror.Product, and the circe encoder is derived from it. Element types, labels and
 * fromProduct must therefore list the nine fields in the same order. Only encoding is defined
 * here, with no decoder.
 */
package unnamed

import io.circe.Encoder
import io.circe.derivation.ConfiguredEncoder
import unnamed.DedupMergePreview.given

case class DedupCluster(
  primaryId: String,
  primaryName: String,
  secondaryIds: List[String],
  secondaryNames: List[String],
  knowledgeType: String,
  similarityScore: Float,
  llmConfidence: String,
  llmReason: String,
  mergePreview: DedupMergePreview)

//noinspection ForwardReference,TypeAnnotation
object DedupCluster extends scala.deriving.Mirror.Product {

  def create(primaryId: java.lang.String, primaryName: java.lang.String, secondaryIds: List[java.lang.String], secondaryNames: List[java.lang.String], knowledgeType: java.lang.String, similarityScore: scala.Float, llmConfidence: java.lang.String, llmReason: java.lang.String, mergePreview: DedupMergePreview): unnamed.DedupCluster = unnamed.DedupCluster.apply(primaryId, primaryName, secondaryIds, secondaryNames, knowledgeType, similarityScore, llmConfidence, llmReason, mergePreview)

  type MirroredMonoType = unnamed.DedupCluster

  type MirroredType = unnamed.DedupCluster

  type MirroredElemTypes = (java.lang.String, java.lang.String, List[java.lang.String], List[java.lang.String], java.lang.String, scala.Float, java.lang.String, java.lang.String, DedupMergePreview)

  type MirroredLabel = "DedupCluster"

  /**
   * Under the default configuration these labels become the JSON keys, paired by position with
   * MirroredElemTypes.
   */
  type MirroredElemLabels = ("primaryId", "primaryName", "secondaryIds", "secondaryNames", "knowledgeType", "similarityScore", "llmConfidence", "llmReason", "mergePreview")

  def fromProduct(product: scala.Product): MirroredMonoType =
    // Each cast relies on position: a product whose element 5 is not a Float fails at runtime,
    // while the List casts cannot check element types because of erasure.
    create(product.productElement(0).asInstanceOf[java.lang.String], product.productElement(1).asInstanceOf[java.lang.String], product.productElement(2).asInstanceOf[List[java.lang.String]], product.productElement(3).asInstanceOf[List[java.lang.String]], product.productElement(4).asInstanceOf[java.lang.String], product.productElement(5).asInstanceOf[scala.Float], product.productElement(6).asInstanceOf[java.lang.String], product.productElement(7).asInstanceOf[java.lang.String], product.productElement(8).asInstanceOf[DedupMergePreview])

  /**
   * Derivation also needs an Encoder for the DedupMergePreview field, which the imported givens
   * supply.
   */
  given Encoder[DedupCluster] = ConfiguredEncoder.derived[unnamed.DedupCluster](using io.circe.derivation.Configuration.default)

}
