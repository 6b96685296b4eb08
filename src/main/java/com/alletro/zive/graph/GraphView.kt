package com.alletro.zive.graph

/**
 * Extension for Double type to extend it with format function
 * Use as e.g. (1.0/value).format(1)
 */
fun Double.format(digits: Int) = String.format("%.${digits}f", this)
