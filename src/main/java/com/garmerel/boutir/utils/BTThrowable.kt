/*
 * An error that carries a message and an error code defaulting to -1. The secondary constructors
 * additionally set either a message resource id or an error type.
 */
package com.garmerel.boutir.utils

class BTThrowable(override var message: String, var errorCode:Int = -1): Throwable(message) {

    var messageId = -1
        private set

    var errorType = ""
        private set

    constructor(messageId:Int, errorCode: Int = -1, message: String = "") : this(message,errorCode){
        this@BTThrowable.messageId = messageId
    }

    constructor( errorCode: Int = -1, message: String = "", errorType:String) : this(message,errorCode){
        this@BTThrowable.errorType = errorType
    }

}
