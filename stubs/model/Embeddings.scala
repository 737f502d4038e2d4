package stubs

import java.nio.charset.StandardCharsets
import scala.util.hashing.MurmurHash3

/** Text embeddings for the stand-in model server, derived from the text alone.
  *
  * Each lower-cased word, and each of its character trigrams at a third of the weight, is hashed
  * to one position and sign of a fixed-size vector; the sum is L2-normalized. Texts sharing words
  * get a high cosine similarity, unrelated texts a low one, and the same text always gets the
  * same vector.
  */
object Embeddings:

  /** The dimension a real server gives for a model, matched by the same name fragments the
    * server's EmbeddingModels table knows; other names get `stubs.embedding.dimension` (768). */
  def dimensionOf(model: String): Int =
    val m = model.toLowerCase
    if m.contains("minilm") then 384
    else if m.contains("nomic") then 768
    else if m.contains("mxbai") then 1024
    else if m.contains("gemma") then 768
    else if m.contains("text-embedding-3-small") then 1536
    else if m.contains("text-embedding-3-large") then 3072
    else if m.contains("text-embedding-ada") then 1536
    else if m.contains("text-embedding-004") then 768
    else if m.contains("nv-embedqa") then 1024
    else if m.contains("qwen3-vl-embedding") then 2048
    else Integer.getInteger("stubs.embedding.dimension", 768)

  def embed(text: String, dimension: Int): Vector[Float] =
    val v = new Array[Double](dimension)
    def add(feature: String, weight: Double): Unit =
      val h = MurmurHash3.bytesHash(feature.getBytes(StandardCharsets.UTF_8), 0x5eed)
      val idx = Math.floorMod(h, dimension)
      v(idx) += (if (h >>> 31) == 0 then weight else -weight)
    Answers.words(text).map(_.toLowerCase).foreach { w =>
      add(s"w:$w", 1.0)
      val padded = s"<$w>"
      padded.sliding(3).foreach(g => add(s"g:$g", 1.0 / 3))
    }
    val norm = math.sqrt(v.map(x => x * x).sum)
    if norm == 0 then
      // An empty text still gets a unit vector, as a real model gives one.
      v(0) = 1.0
      v.map(_.toFloat).toVector
    else v.map(x => (x / norm).toFloat).toVector
