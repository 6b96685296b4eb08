package com.alletro.ziveserver.type

enum class Sex(
  val rawValue: String
) {
  MALE("MALE"),

  FEMALE("FEMALE"),

  /**
   * Auto generated constant for unknown enum values
   */
  UNKNOWN__("UNKNOWN__");

  companion object {
    fun safeValueOf(rawValue: String): Sex = values().find { it.rawValue == rawValue } ?: UNKNOWN__
  }
}
