/*
 * Lists the four kinds of knowledge record the stores handle.
 */
package unnamed

enum KnowledgeType:
  case Skill, Antipattern, Entity, EntityDocument
