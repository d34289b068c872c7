package com.garmerel.boutir.app

import android.app.Application
import com.garmerel.boutir.utils.AppUtils

/**
 * The application's base: the device and version facts that every request sends (App.serverParams).
 */
open class BaseApp : Application() {

    val versionCode: String
        get() = AppUtils.shared.getVersionCode(this)

    val deviceName: String
        get() = AppUtils.shared.getDeviceName()

    val deviceId: String
        get() = AppUtils.shared.getDeviceId()
}
