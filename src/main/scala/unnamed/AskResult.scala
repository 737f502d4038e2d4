package unnamed

import org.apache.pekko.actor.typed.ActorRef

/** Where the knowledge manager sends a result that may fail with a KnowledgeError. */
type AskResult[T] = ActorRef[Either[KnowledgeError, T]]
