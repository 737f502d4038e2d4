/*
 * Wraps a list of DedupCluster values in a proposal and derives a circe encoder for it under
 * default configuration. The imported DedupCluster givens supply the cluster encoder that this
 * derivation needs.
 */
package unnamed

import io.circe.Encoder
import io.circe.derivation.ConfiguredEncoder
import unnamed.DedupCluster.given

final case class DedupProposal(clusters: List[unnamed.DedupCluster])

//noinspection ForwardReference,TypeAnnotation
object DedupProposal extends scala.deriving.Mirror.Product {

  def create(clusters: List[unnamed.DedupCluster]): unnamed.DedupProposal = unnamed.DedupProposal.apply(clusters)

  type MirroredMonoType = unnamed.DedupProposal

  type MirroredType = unnamed.DedupProposal

  type MirroredElemTypes = Tuple1[List[unnamed.DedupCluster]]

  type MirroredLabel = "DedupProposal"

  type MirroredElemLabels = Tuple1["clusters"]

  def fromProduct(product: scala.Product): MirroredMonoType =
    // The only element sits at index 0, and its cast checks the List but not its elements.
    create(product.productElement(0).asInstanceOf[List[unnamed.DedupCluster]])

  given Encoder[DedupProposal] = ConfiguredEncoder.derived[unnamed.DedupProposal](using io.circe.derivation.Configuration.default)

}
