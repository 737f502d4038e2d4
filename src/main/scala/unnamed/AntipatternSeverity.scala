/*
 * Four severity levels; ordinals run from Critical at 0 to Low at 3.
 */
package unnamed

enum AntipatternSeverity:
  case Critical, High, Medium, Low
