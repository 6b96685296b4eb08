/*
 * One sample value with its epoch-millisecond timestamp, defaulting to creation time.
 */
package com.alletro.zive.graph

import java.util.Date

data class GraphPoint(
    val value: Double,
    val timestamp: Long = Date().time
)
