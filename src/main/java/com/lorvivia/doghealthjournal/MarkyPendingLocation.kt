/*
 * Holds one pending location fix of a walk, with nullable accuracy and speed.
 */
package com.lorvivia.doghealthjournal

internal data class MarkyPendingLocation(
  val sequence: Long,
  val walkId: String,
  val latitude: Double,
  val longitude: Double,
  val timestamp: Long,
  val accuracy: Float?,
  val speed: Float?,
)
