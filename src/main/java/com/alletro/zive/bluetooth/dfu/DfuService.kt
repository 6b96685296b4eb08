package com.alletro.zive.bluetooth.dfu

import android.app.Activity
import no.nordicsemi.android.dfu.DfuBaseService

/**
 * The Nordic DFU library's service for this app; its notification opens DfuActivity.
 */
class DfuService : DfuBaseService() {
    override fun getNotificationTarget(): Class<out Activity> = DfuActivity::class.java
}
