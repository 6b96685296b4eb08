/*
 * Maps two GraphQL scalar types for Apollo: Date values are handled as Kotlin Long, MongoObjectId
 * values as Any.
 */
package com.alletro.ziveserver.type

import com.apollographql.apollo.api.ScalarType

enum class CustomType : ScalarType {
  DATE {
    override fun typeName(): String = "Date"

    override fun className(): String = "kotlin.Long"
  },

  MONGOOBJECTID {
    override fun typeName(): String = "MongoObjectId"

    override fun className(): String = "kotlin.Any"
  }
}
