/*
 * One sample value with its timestamp and subset index.
 */
package com.alletro.zive.datastorage.serverstorage

data class ServerECGValueEntry(val value: Double, val timestamp: Long, val subset: Int)
