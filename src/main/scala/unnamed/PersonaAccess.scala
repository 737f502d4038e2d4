package unnamed

object PersonaAccess:
  def isPersonaAllowed(
      persona_id: String,
      role_config: Option[CustomRoleConfig]
  ): Boolean = role_config match
    // No role config, or an empty allow-list, permits every persona.
    case None => true
    case Some(config) =>
      if config.allowedPersonas.isEmpty then true
      else config.allowedPersonas.contains(persona_id)
