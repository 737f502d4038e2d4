/*
 * Wraps skills, antipatterns and knowledge entities in one sealed type for exhaustive matching.
 */
package unnamed

object Items {
  sealed trait Item

  object Item {
    final case class SkillItem(skill: Skill) extends Item
    final case class AntipatternItem(ap: Antipattern) extends Item
    final case class EntityItem(entity: KnowledgeEntity) extends Item
  }
}
