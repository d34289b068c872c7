/*
 * Lists the policy approval states an ad review can report. Each constant's identifier matches its
 * name.
 */
package com.garmerel.boutir.activity.google.models

enum class PolicyApprovalStatusType(val identifier: String) {
    //There is 5 type
    UNSPECIFIED("UNSPECIFIED"),
    UNKNOWN("UNKNOWN"),
    APPROVED_LIMITED("APPROVED_LIMITED"),
    DISAPPROVED("DISAPPROVED"),
    APPROVED("APPROVED"),

    AREA_OF_INTEREST_ONLY("AREA_OF_INTEREST_ONLY")
}
