/*
 * Each access to settings calls RegistryDefaults.getShared again, since it is a def.
 */
package unnamed

object ImportSettingsHolder:
  def settings: ImportSessionRegistry = RegistryDefaults.getShared
