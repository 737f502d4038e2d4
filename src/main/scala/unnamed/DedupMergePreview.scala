/*
 * Models a merge preview as a name, a description and five lists of added strings, and pairs it
 * with a hand-written Scala 3 product mirror and a circe JSON encoder. The mirror's element types
 * and labels follow the constructor's seven fields in order, and the encoder is derived from them,
 * so the JSON keys are exactly the labels in MirroredElemLabels.
 */
package unnamed

import io.circe.Encoder
import io.circe.derivation.ConfiguredEncoder

final case class DedupMergePreview(name: java.lang.String, description: java.lang.String, addedKeywords: List[java.lang.String], addedTriggerConditions: List[java.lang.String], addedIndicators: List[java.lang.String], addedAliases: List[java.lang.String], addedStatements: List[java.lang.String])

//noinspection ForwardReference,TypeAnnotation
object DedupMergePreview extends scala.deriving.Mirror.Product {

  def create(name: java.lang.String, description: java.lang.String, addedKeywords: List[java.lang.String], addedTriggerConditions: List[java.lang.String], addedIndicators: List[java.lang.String], addedAliases: List[java.lang.String], addedStatements: List[java.lang.String]): unnamed.DedupMergePreview = unnamed.DedupMergePreview.apply(name, description, addedKeywords, addedTriggerConditions, addedIndicators, addedAliases, addedStatements)

  type MirroredMonoType = unnamed.DedupMergePreview

  type MirroredType = unnamed.DedupMergePreview

  type MirroredElemTypes = (java.lang.String, java.lang.String, List[java.lang.String], List[java.lang.String], List[java.lang.String], List[java.lang.String], List[java.lang.String])

  type MirroredLabel = "DedupMergePreview"

  /**
   * Keep these labels in the same order as MirroredElemTypes and the constructor, since derivation
   * pairs them by position and uses them as JSON keys.
   */
  type MirroredElemLabels = ("name", "description", "addedKeywords", "addedTriggerConditions", "addedIndicators", "addedAliases", "addedStatements")

  def fromProduct(product: scala.Product): MirroredMonoType =
    // Fields are read by index 0 to 6, so the product must match this field order. The List casts
    // check only the outer List, not the String element type.
    create(product.productElement(0).asInstanceOf[java.lang.String], product.productElement(1).asInstanceOf[java.lang.String], product.productElement(2).asInstanceOf[List[java.lang.String]], product.productElement(3).asInstanceOf[List[java.lang.String]], product.productElement(4).asInstanceOf[List[java.lang.String]], product.productElement(5).asInstanceOf[List[java.lang.String]], product.productElement(6).asInstanceOf[List[java.lang.String]])

  /**
   * DedupCluster imports this to encode its mergePreview field.
   */
  given Encoder[DedupMergePreview] = ConfiguredEncoder.derived[unnamed.DedupMergePreview](using io.circe.derivation.Configuration.default)

}
