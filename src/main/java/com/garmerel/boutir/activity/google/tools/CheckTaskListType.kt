/*
 * Chooses which task list GoogleAdCreateRepository.taskModel reads; only merchantCenter picks the
 * merchant center task.
 */
package com.garmerel.boutir.activity.google.tools

enum class CheckTaskListType {
    normal,
    merchantCenter,
    createAdAc,
    onlySetMCToReview
}
