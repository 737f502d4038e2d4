package unnamed

import io.circe.*
import io.circe.derivation.{Configuration, ConfiguredEncoder}

import scala.deriving.Mirror

object ErrorEventEncoder extends Mirror.Product:

  type MirroredMonoType = ErrorNotification

  // Factory method to create error events
  def create(
      activityId: String,
      conversationId: String,
      status: ActivityStatus,
      partial: Option[String],
      error: ErrorInfo
  ): ErrorNotification =
    ErrorNotification(activityId, conversationId, status, partial, error)

  // Return our configured encoder
  def getEncoder: Encoder[ErrorNotification] = encoder

  // Mirror.Product implementation for creating instances from products
  def fromProduct(product: Product): ErrorNotification =
    // Indices must follow ErrorNotification's constructor order; reordering fields breaks these casts at
    // runtime.
    ErrorNotification(
      product.productElement(0).asInstanceOf[String],
      product.productElement(1).asInstanceOf[String],
      product.productElement(2).asInstanceOf[ActivityStatus],
      product.productElement(3).asInstanceOf[Option[String]],
      product.productElement(4).asInstanceOf[ErrorInfo]
    )

  // Derived encoder that also tags every object with notificationType "error"
  private val encoder: Encoder[ErrorNotification] = {
    // Default configuration keeps field names unchanged.
    val baseEncoder = ConfiguredEncoder.derived[ErrorNotification](using Configuration.default)
    baseEncoder.mapJson { json =>
      // deepMerge gives precedence to the merged object, so "notificationType" is always "error"
      // even if ErrorNotification encodes a field with that name.
      json.deepMerge(Json.obj("notificationType" -> Json.fromString("error")))
    }
  }
