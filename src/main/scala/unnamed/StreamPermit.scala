package unnamed

import java.util.concurrent.atomic.AtomicBoolean

/** Single-use handle returned by [[StreamAdmission.acquire]]. Guarantees the underlying slot is only
  * released once.
  */
class StreamPermit(releaseSlot: () => Unit) {
  private val released = new AtomicBoolean(false)
  /**
   * compareAndSet lets only the first of concurrent calls free the slot.
   */
  def release(): Unit = if (released.compareAndSet(false, true)) releaseSlot()
}
