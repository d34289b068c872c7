/*
 * Page kinds of the onboarding intro; identifiers 0 to 3 follow page order.
 */
package com.garmerel.boutir.activity.facebook.Onboarding.Models

enum class OnBoardIntroType(val identifier: Int) {
    creation(0),
    performance(1),
    choose(2),
    credit(3)
}
