package com.alletro.zive

/**
 * Declares no members, and nothing refers to it.
 */
class ConnectedDeviceActivityExternalSyntheticBackport0
