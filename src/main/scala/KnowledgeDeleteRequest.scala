/**
 * Empty or repeated ids are not rejected here.
 */
case class KnowledgeDeleteRequest(ids: List[String])
