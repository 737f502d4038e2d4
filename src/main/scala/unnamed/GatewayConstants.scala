/*
 * Holds the gateway protocol's fixed integer opcodes, WebSocket close codes and dispatch event
 * names, plus the API version number, as compile-time constants. GatewayMessages reads Heartbeat,
 * Identify and Resume from here as the "op" field of the payloads it builds.
 */
package unnamed

object GatewayConstants {

  // Opcodes (gateway)
  final val Dispatch     = 0
  final val Heartbeat    = 1
  final val Identify     = 2
  final val Resume       = 6
  final val Reconnect    = 7
  final val RequestGuildMembers = 8
  final val InvalidSession = 9
  final val Hello        = 10
  final val HeartbeatAck = 11

  // Close codes we might see
  final val CloseNormal              = 1000
  /**
   * Codes from 4000 upward fall in the range the WebSocket standard leaves to applications for
   * their own close reasons, while 1000 is the standard normal closure.
   */
  final val CloseUnknownError        = 4000
  final val CloseUnknownOpcode       = 4001
  final val CloseDecodeError         = 4002
  final val CloseNotAuthenticated    = 4003
  final val CloseAuthenticationFailed= 4004
  final val CloseAlreadyAuthenticated= 4005
  final val CloseInvalidSequence     = 4007
  final val CloseRateLimited         = 4008
  final val CloseSessionTimedOut     = 4009
  final val CloseInvalidShard        = 4010
  final val CloseShardingRequired    = 4011
  final val CloseInvalidApiVersion   = 4012
  final val CloseInvalidIntents      = 4013
  final val CloseDisallowedIntents   = 4014

  // Dispatch event names we care about
  final val EventReady                    = "READY"
  final val EventResumed                  = "RESUMED"
  final val EventMessageCreate            = "MESSAGE_CREATE"
  final val EventMessageUpdate = "MESSAGE_UPDATE"
  final val EventMessageDelete = "MESSAGE_DELETE"
  final val EventInteractionCreate        = "INTERACTION_CREATE"

  final val ApiVersion = 10
}
