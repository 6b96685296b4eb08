package com.alletro.zive

/**
 * Declares no members, and nothing in these files refers to it.
 */
class ConnectedDeviceActivityExternalSyntheticBackport1
