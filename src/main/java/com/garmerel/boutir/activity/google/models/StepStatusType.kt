/*
 * Step states, each carrying an identifier equal to its constant name.
 */
package com.garmerel.boutir.activity.google.models

enum class StepStatusType(val identifier: String) {
    pending("pending"),
    running("running"),
    error("error"),
    done("done")
}
