/*
 * Allows any persona without a role config or with an empty allow-list; otherwise requires listed
 * membership.
 */
package unnamed

object PersonaAccess:
  def isPersonaAllowed(
      personaId: String,
      customRoleConfig: Option[CustomRoleConfig]
  ): Boolean = customRoleConfig match
    case None => true
    case Some(config) =>
      if config.allowedPersonas.isEmpty then true
      else config.allowedPersonas.contains(personaId)
