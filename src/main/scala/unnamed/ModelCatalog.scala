/*
 * Holds constants for finding Universal Dependencies models: a download base URL, a model version
 * string, and a map from two-letter language codes to a corpus name. Several codes share a corpus
 * name, such as "gsd" for de, es, fr, id, pt and ru.
 */
package unnamed

object ModelCatalog {
  /**
   * Ends with a slash, so a file name can be appended directly.
   */
  val ApacheUdBaseUrl = "https://dlcdn.apache.org/opennlp/models/ud-models-1.3/"

  val UdModelVersion = "1.3-2.5.4"

  // Universal Dependencies catalog of model corpora by language.
  val UdCorpora = Map(
    "af" -> "afribooms",
    "bg" -> "btb",
    "ca" -> "ancora",
    "cs" -> "pdtc",
    "da" -> "ddt",
    "de" -> "gsd",
    "el" -> "gdt",
    "en" -> "ewt",
    "es" -> "gsd",
    "et" -> "edt",
    "eu" -> "bdt",
    "fa" -> "perdt",
    "fi" -> "tdt",
    "fr" -> "gsd",
    "ga" -> "idt",
    "hr" -> "set",
    "hy" -> "bsut",
    "id" -> "gsd",
    "is" -> "icepahc",
    "it" -> "vit",
    "ka" -> "glc",
    "kk" -> "ktb",
    "ko" -> "kaist",
    "lv" -> "lvtb",
    "nl" -> "alpino",
    "no" -> "bokmaal",
    "pl" -> "pdb",
    "pt" -> "gsd",
    "ro" -> "rrt",
    "ru" -> "gsd",
    "sk" -> "snk",
    "sl" -> "ssj",
    "sr" -> "set",
    "sv" -> "talbanken",
    "tr" -> "boun",
    "uk" -> "iu"
  )
}
