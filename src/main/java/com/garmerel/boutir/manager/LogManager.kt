/*
 * Gives a lazily created shared instance that logs messages at INFO level to the "BoutirLog"
 * java.util.logging logger.
 */
package com.garmerel.boutir.manager

import java.util.logging.Level
import java.util.logging.Logger

class LogManager {


    companion object {
        val shared: LogManager by lazy { Holder.INSTANCE }
    }

    private object Holder {
        val INSTANCE = LogManager()
    }

    fun info(message: String) {
        Logger.getLogger("BoutirLog").log(Level.INFO, message)
    }

}
