/*
 * Defines the fixed set of server environments, each pairing a name with an API base URL that can
 * be reassigned at runtime.
 */
package com.garmerel.boutir.manager

sealed class Environment constructor(
    val name: String,
    var endPoint: String
) {

    object dev: Environment("dev", "https://boutirdev.appspot.com/apis")
    object stage: Environment("stage", "https://www.boutirstage.com/apis")
    object prod: Environment("prod", "https://www.boutir.com/apis")
    object customer: Environment("customer", "")

    companion object {
        /**
         * Any name other than dev, stage or customer, including "prod" itself, resolves to prod.
         */
        fun valueOf(envName: String): Environment {
            return when (envName) {
                dev.name -> dev
                stage.name -> stage
                customer.name -> customer
                else -> prod
            }
        }
    }
}
